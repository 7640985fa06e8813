package jp.velrorio.android.stampdeco.api;

import jp.velrorio.android.stampdeco.entity.StampDecoAPIEntity;

/**
 * 各API実行時のバリデート処理
 * 
 * 各APIの実行の際のアクセス権チェックなどを担当する。
 */
public class StampDecoAPIValidator {
	/**
	 * API StartAppliバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateStartAppli(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		// Returns the same entity after the shared check; nothing specific to StartAppli is
		// checked.
		return obj;
	}
	
	/**
	 * API GetCampaignListバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetCampaignList(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetCampaignBannerバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetCampaignBanner(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetFeatureListTopバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetFeatureList(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetFeatureBannerバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetFeatureBanner(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetCornerListバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetCornerList(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetRecommendListバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetRecommendList(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetCategoryListバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetCategoryList(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetCategoryTreeバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetCategoryTree(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetStampListバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetStampList(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API GetImageバリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	public StampDecoAPIEntity validateGetImage(StampDecoAPIEntity obj) {
		
		//共通のバリデート処理
		obj = this.validateCommon(obj);
		
		return obj;
	}
	
	/**
	 * API共通バリデート
	 * 
	 * @param obj API実行結果
	 * @return API実行結果
	 */
	private StampDecoAPIEntity validateCommon(StampDecoAPIEntity obj) {
		//TODO:API通信失敗時の処理
		
		return obj;
	}
}

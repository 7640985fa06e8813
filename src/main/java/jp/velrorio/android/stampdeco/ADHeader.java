package jp.velrorio.android.stampdeco;

/**
 * <h3> 広告出力画面一覧 </h3>
 * 出力が可能な広告名称について、出力順に記載しています
 * 今後、新しく広告を新規追加した場合は、こちらにも追記すること
 */
public class ADHeader {
	
	// Top画面
	public static final String[] AD_LOCATION_TOP = {"10","40","60"};

	// 新着画面
	public static final String[] AD_LOCATION_NEW = {"100"};
	
	// フリーワード画面
	public static final String[] AD_LOCATION_FREEWORD = {"100"};
	
	// 人気画面
	public static final String[] AD_LOCATION_RANKING = {"100"};
	
	// お気に入り画面
	public static final String[] AD_LOCATION_FAVORITE = {"100"};
	
	// ギャラリー画面
	public static final String[] AD_LOCATION_GALLERY = {"100"};
	
	// 特集一覧画面
	public static final String[] AD_LOCATION_FEATURE_LIST = {"100"};
	
	// 特集詳細画面
	public static final String[] AD_LOCATION_FEATURE_DETAIL = {"100"};
	
	// コーナー一覧画面
	public static final String[] AD_LOCATION_CORNER_LIST = {"100"};
	
	// コーナー詳細画面
	public static final String[] AD_LOCATION_CORNER_DETAIL = {"100"};
	
	// 履歴画面
	public static final String[] AD_LOCATION_HISTORY = {"100"};

	// オススメ画面
	public static final String[] AD_LOCATION_RECOMMEND = {"100"};
	
	// ジャンル一覧画面
	public static final String[] AD_LOCATION_GENRE_LIST = {"100"};
	
	// ジャンル詳細画面
	public static final String[] AD_LOCATION_GENRE_DETAIL = {"100"};
	
	// キャンペーン一覧画面(非認証型)
	public static final String[] AD_LOCATION_CAMPAIGN_OPEN_LIST = {"100"};
	
	// キャンペーン一覧画面(認証型)
	public static final String[] AD_LOCATION_CAMPAIGN_AUTHED_LIST = {"100"};

}

/*
 * Builds request URLs for the stamp API from string resources plus query parameters, and sends
 * each one as a multipart POST. Most senders post an empty body, and the id_list senders post one
 * part. Every request goes through _sendData, which restores cookies saved in the "cookie_data"
 * preferences, applies the user agent stored in "user_info", posts through CommonAPI and saves the
 * cookies it returns, so cookies carry across calls and app runs. Failures come back inside the
 * StampDecoAPIEntity instead of as exceptions. A StampDecoException sets its code and message, and
 * any other exception caught in the send paths sets code "1". Thumbnails are also cached as files
 * in app-private storage, with a periodic sweep of old entries. Set a Context before calling any
 * send method.
 */
package jp.velrorio.android.stampdeco.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import jp.velrorio.android.stampdeco.R;
import jp.velrorio.android.stampdeco.entity.StampDecoAPIEntity;
import jp.velrorio.android.stampdeco.exception.StampDecoException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * スタンプデコアプリ用の各API処理を提供
 */
public class StampDecoAPI {
	
	//API通信の接続先
	public static String STAMP_DECO_API_DOMAIN = "dapi.stampapi.example";
	/**
	 * Used only when DEBUG_FLAG is true: sendCommon rewrites the production host to this one, and
	 * _sendData scopes restored cookies to it.
	 */
	public static String STAMP_DECO_API_DOMAIN_TEST = "dapi-test.stampapi.example";
	
	//アプリケーションコンテキスト
	private Context context = null;
	
	//デバッグフラグ
	private static boolean DEBUG_FLAG = false;
	
	/**
	 * コンストラクタ
	 */
	public StampDecoAPI(){}
	
	/**
	 * コンストラクタ
	 * 
	 * @param context アプリケーションコンテキスト
	 */
	public StampDecoAPI(Context context){
		// The context supplies string resources, preferences and the files directory. Every send
		// method dereferences it, so the no-argument constructor needs setContext before use.
		this.setContext(context);
	}
	
	/**
	 * API StartApliを実行
	 * 
	 * アプリ初回起動時にCookie登録を担当する。
	 * 
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendStartAppli() {
		StampDecoAPIEntity result;
		
		// This request adds no parameters, so the resource URL is posted unchanged through
		// sendCommon.
		String url = context.getResources().getString(R.string.START_APPLI);
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetCampaignListTopを実行
	 * 
	 * 指定のページ数、出力件数でキャンペーンの一覧を取得し、
	 * キャンペーン情報、画像情報を取得する。
	 * 
	 *  @param page ページ数
	 *  @param count 出力件数
	 *  @return API実行結果
	 */
	public StampDecoAPIEntity sendGetOpenCampaignListTop(int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url_ = context.getResources().getString(R.string.GET_OPEN_CAMPAIGN_LIST_TOP);
		// Parameters are appended with a leading "&", so the resource URL is expected to already
		// contain a query string. For example, page 2 and count 20 add "&page=2&count=20".
		url_ += "&page=" + page;
		
		url_ += "&count=" + count;
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * API GetCampaignListOtherを実行
	 * 
	 * 指定のページ数、出力件数でキャンペーンの一覧を取得し、
	 * キャンペーン情報、画像情報を取得する。
	 * 
	 *  @param page ページ数
	 *  @param count 出力件数
	 *  @return API実行結果
	 */
	public StampDecoAPIEntity sendGetOpenCampaignListOther(int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url_ = context.getResources().getString(R.string.GET_OPEN_CAMPAIGN_LIST_OTHER);
		url_ += "&page=" + page;
		
		url_ += "&count=" + count;
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * API GetUnauthedCampaignを実行
	 * 
	 * キャンペーンIDをもとに、キャンペーンの認証情報の登録を実施する。
	 * 
	 * @param cp_id キャンペーンID
	 * @param count 総画像数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetUnauthedCampaign(String cp_id, int count) {
		StampDecoAPIEntity result;
		
		String url = context.getResources().getString(R.string.GET_UNAUTHED_CAMPAIGN);
		// cp_id is appended without URL encoding, so it is sent exactly as passed.
		url += "&cp_id=" + cp_id;
		
		url += "&count=" + count;
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API AuthCampaignを実行
	 * 
	 * キャンペーンの認証情報を取得し、認証情報をアプリに登録する。
	 * 
	 * @param cp_code キャンペーンコード
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendAuthCampaign(String cp_code) {
		StampDecoAPIEntity result;
		
		String url = context.getResources().getString(R.string.AUTH_CAMPAIGN);
		// cp_code is appended without URL encoding.
		url += "&cp_code=" + cp_code;
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetAuthedCampaignImageを実行
	 * 
	 * キャンペーンの認証情報とページ数、出力数をもとに、キャンペーン画像の一覧を取得する。
	 * キャンペーン画像情報、画像情報を取得する。
	 * 
	 * @param cp_auth_id キャンペーン認証ID
	 * @param cp_auth_token キャンペーン認証トークン
	 * @param page ページ数
	 * @param count 出力件数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetAuthedCampaignImage(String cp_auth_id, String cp_auth_token, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_AUTHED_CAMPAIGN_IMAGE);
		// The auth id and token go into the query string as passed, without URL encoding.
		url += "&cp_auth_id=" + cp_auth_id;
		url += "&cp_auth_token=" + cp_auth_token;
		url += "&page=" + page;
		
		url += "&count=" + count;
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetCampaignBannerを実行
	 * 
	 * キャンペーンIDをもとにキャンペーンに表示するバナーURLを取得し、
	 * バナー情報を取得する。
	 * 
	 * @param cp_id キャンペーンID
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetCampaignBanner(String cp_id) {
		StampDecoAPIEntity result;
		
		String url = context.getResources().getString(R.string.GET_CAMPAIGN_BANNER);
		url += "&cp_id=" + cp_id;
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetFeatureListTopを実行
	 * 
	 * 指定のキーワード、ページ数、出力件数でプリントの一覧を取得し、
	 * プリント情報、画像情報を取得する。
	 * 
	 *  @param keyword キーワード
	 *  @param page ページ数
	 *  @param count 出力件数
	 *  @return API実行結果
	 */
	public StampDecoAPIEntity sendGetFeatureListTop(String keyword, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_FEATURE_LIST_TOP);
		try {
			// Only the keyword is URL-encoded. For example, "cat dog" becomes "cat+dog". UTF-8 is
			// a charset every Java platform must support, so the catch is not expected to run. A
			// null keyword throws NullPointerException out of this method, since only
			// UnsupportedEncodingException is caught.
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetFeatureListOtherを実行
	 * 
	 * 指定のキーワード、ページ数、出力件数でプリントの一覧を取得し、
	 * プリント情報、画像情報を取得する。
	 * 
	 *  @param keyword キーワード
	 *  @param page ページ数
	 *  @param count 出力件数
	 *  @return API実行結果
	 */
	public StampDecoAPIEntity sendGetFeatureListOther(String keyword, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_FEATURE_LIST_OTHER);
		try {
			// Same encoding rule as sendGetFeatureListTop: the keyword is encoded and the numbers
			// are appended as digits.
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetFeatureImageを実行
	 * 
	 * 指定のプリントID、キーワード、ページ数、出力件数でプリントに付属する
	 * 画像情報を取得する。
	 * 
	 * @param spid プリントID
	 * @param keyword キーワード
	 * @param page ページ数
	 * @param count 出力件数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetFeatureImage(String spid, String keyword, String szcategory, String sort, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_FEATURE_IMAGE);
		
		try {
			// sp_id, sz_category and sort are appended as passed. Only the keyword is URL-encoded.
			url += "&sp_id=" + spid;
			
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			
			url += "&sz_category=" + szcategory;
			
			url += "&sort=" + sort;
			
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetFeatureBannerを実行
	 * 
	 * 指定のプリントIDでプリントに付属する
	 * バナー情報を取得する。
	 * 
	 * @param spid プリントID
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetFeatureBanner(String spid) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_FEATURE_BANNER);
		
		url += "&sp_id=" + spid;
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetCornerListTopを実行
	 * 
	 * 指定のキーワード、ページ数、出力件数でコーナーの一覧を取得し、
	 * コーナー情報、画像情報を取得する。
	 * 
	 * @param keyword キーワード
	 * @param page ページ数
	 * @param count 出力件数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetCornerListTop(String keyword, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_CORNER_LIST_TOP);
		try {
			// The keyword is URL-encoded as UTF-8, and page and count follow as plain digits.
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetCornerListOtherを実行
	 * 
	 * 指定のキーワード、ページ数、出力件数でコーナーの一覧を取得し、
	 * コーナー情報、画像情報を取得する。
	 * 
	 * @param keyword キーワード
	 * @param page ページ数
	 * @param count 出力件数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetCornerListOther(String keyword, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_CORNER_LIST_OTHER);
		try {
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetCornerImageを実行
	 * 
	 * 指定のコーナーID、キーワード、ページ数、出力件数でコーナーに付属する
	 * 画像情報を取得する。
	 * 
	 * @param spid コーナーID
	 * @param keyword キーワード
	 * @param page ページ数
	 * @param count 出力件数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetCornerImage(String spid, String keyword, String szcategory, String sort, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_CORNER_IMAGE);
		try {
			// Same parameter order and encoding as sendGetFeatureImage, with the resource pointing
			// at the corner image API.
			url += "&sp_id=" + spid;
			
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			
			url += "&sz_category=" + szcategory;
			
			url += "&sort=" + sort;
			
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetRecommendListを実行
	 * 
	 * ユーザ固有のコーナーの推薦情報を取得する。
	 * 
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetRecommendList() {
		StampDecoAPIEntity result;
		
		String url_ = context.getResources().getString(R.string.GET_RECOMMEND_LIST);
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * API GetGroupImageを実行
	 * 
	 * 指定のグループID、キーワード、ページ数、出力件数でグループに付属する
	 * 画像情報を取得する。
	 * 
	 *  @param ca2id グループID
	 *  @param keyword キーワード
	 *  @param page ページ数
	 *  @param count 出力件数
	 *  @return API実行結果
	 */
	public StampDecoAPIEntity sendGetGroupImage(String ca2id, String keyword, String szcategory, String sort, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_GROUP_IMAGE);
		
		try {
			// ca2_id, sz_category and sort are appended unencoded. Only the keyword goes through
			// URLEncoder.
			url += "&ca2_id=" + ca2id;
			
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			
			url += "&sz_category=" + szcategory;
			
			url += "&sort=" + sort;
			
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetGenreImageを実行
	 * 
	 * 指定のジャンルID、キーワード、ページ数、出力件数でジャンルに付属する
	 * 画像情報を取得する。
	 * 
	 *  @param ca3id ジャンルID
	 *  @param keyword キーワード
	 *  @param page ページ数
	 *  @param count 出力件数
	 *  @return API実行結果
	 */
	public StampDecoAPIEntity sendGetGenreImage(String ca3id, String keyword, String szcategory, String sort, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_GENRE_IMAGE);
		
		try {
			// ca3_id takes the place of the group id. Otherwise the parameters match
			// sendGetGroupImage.
			url += "&ca3_id=" + ca3id;
			
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			
			url += "&sz_category=" + szcategory;
			
			url += "&sort=" + sort;
			
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetFreewordを実行
	 * 
	 * 指定のキーワード、ページ数、出力件数で画像情報を取得する。
	 * 
	 * @param keyword キーワード
	 * @param page ページ数
	 * @param count 出力件数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetFreeword(String keyword, String szcategory, String sort, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_FREEWORD);
		
		try {
			// With no id parameter, the keyword, category, sort and paging alone select the
			// images.
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			
			url += "&sz_category=" + szcategory;
			
			url += "&sort=" + sort;
			
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		result = this.sendCommon(url);
		
		return result;
	}
	
	/**
	 * API GetCategoryListを実行
	 * 
	 * ジャンルの一覧を取得する。
	 * 
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetCategoryList() {
		StampDecoAPIEntity result;
		
		String url_ = context.getResources().getString(R.string.GET_CATEGORY_LIST);
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * API GetCategoryTreeを実行
	 * 
	 * グループの一覧を取得する。
	 * 
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetCategoryTree(String ca1_id) {
		StampDecoAPIEntity result;
		
		String url_ = context.getResources().getString(R.string.GET_CATEGORY_TREE);
		// ca1_id is appended unencoded.
		url_ += "&ca1_id=" + ca1_id;
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * API GetRankingWeeklyを実行
	 * 
	 * 週間ランキングを取得する。
	 * 
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetRankingWeekly(String sz_category, int page, int count) {
		StampDecoAPIEntity result;
		
		String url_ = context.getResources().getString(R.string.GET_RANKING_WEEKLY);
		// sz_category is appended unencoded, followed by the paging values.
		url_ += "&sz_category=" + sz_category;
		
		url_ += "&page=" + page;
		
		url_ += "&count=" + count;
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * API GetThumbnailを実行
	 * 
	 * キャッシュファイルがあればそれを使い、なければダウンロードしてキャッシュに保存する。
	 */
	public StampDecoAPIEntity sendGetThumbnail(String thumbnailfile) {
		String url_ = context.getResources().getString(R.string.GET_THUMBNAIL);
		try {
			// The request URL carries the original file path, URL-encoded. Only the cache name
			// below has its slashes replaced.
			url_ += "&sz_thumbnail_file=" + URLEncoder.encode(thumbnailfile, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StampDecoAPIEntity result = new StampDecoAPIEntity();
		
		//キャッシュファイル名に変換
		thumbnailfile = thumbnailfile.replaceAll("/", "_");
		// Cache names sit flat in the app's private files directory, so "/" is replaced by "_".
		// For example, "img/01.png" is cached as "img_01.png".
		if(context.getFileStreamPath(thumbnailfile).exists()) {
			String res = this.sampleFileInput(thumbnailfile);
			// A cached file shorter than two characters, or a read that failed and returned an
			// empty string, counts as a miss and triggers a fresh download.
			if(res != null && res.length() >= 2) {
				//キャッシュファイルにデータが存在
				Log.d("GetThumbnail", "GetThumbnail cache : " + thumbnailfile);
				result.setXml_(res);
			} else {
				//ダウンロード
				Log.d("GetThumbnail", "GetThumbnail load1 : " + thumbnailfile);
				result = this.sendCommon(url_);
				
				// On a miss the fresh response is written back. The result carries any error code
				// from sendCommon in either branch.
				this.sampleFileOutput(thumbnailfile, result.getXml_());
			}
		} else {
			//ダウンロード
			result = this.sendCommon(url_);
			
			this.sampleFileOutput(thumbnailfile, result.getXml_());
		}
		
		return result;
	}
	
	/**
	 * キャッシュファイルから読み込み
	 */
	private String sampleFileInput(String filename) {
		// Lines are joined without their line breaks, so the cached text comes back as one line.
		String line = "";
		String str = "";
		try {
			FileInputStream fi = context.openFileInput(filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fi, "UTF-8"));

			while((line = br.readLine()) != null) {
				str+=line;
			}
			br.close();
		} catch (IOException e) {
			// On IOException whatever was read so far, possibly an empty string, is returned.
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * キャッシュファイルに書き込み
	 */
	private void sampleFileOutput(String filename, String output_str) {
		
		try {
			// The cache size is taken as the count of every file in the app's files directory, not
			// only thumbnails.
			File[] fl = context.getFilesDir().listFiles();
			int filelen = fl.length;
			// Above 400 files this call runs only the cleanup and does not store the new entry, so
			// that thumbnail is downloaded again next time.
			if(filelen > 400) {
				//キャッシュファイルクリア処理
				Date nowDate = new Date();
				SharedPreferences cacheData = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
				// The last sweep time lives in the "image_cache" preferences. A missing value
				// reads as 0, so the elapsed time is measured from the epoch.
				Long clear_time = cacheData.getLong("clear_time", 0);
				
				//キャッシュファイルクリア判別(24時間)
				int sa = (int)((nowDate.getTime() - clear_time) / 1000);
				// A sweep runs at most once per 86400 seconds (24 hours). For example, 90000
				// seconds after the last sweep it goes ahead, and 3600 seconds after it does not.
				if(sa > 86400) {
					for (File fe : fl) { 
						Date lastUpDate = new Date(fe.lastModified());
						// Each file's age is in seconds from lastModified. Files older than 172800
						// seconds (48 hours) are deleted, and younger ones stay even during a
						// sweep.
						sa = (int)((nowDate.getTime() - lastUpDate.getTime()) / 1000);
						if(sa > 172800) {
							//48時間以上経過分を削除
							context.deleteFile(fe.getName());
						}
					}
					
					//clear時間を書き込み
					SharedPreferences.Editor editor = cacheData.edit();
					// The sweep time is recorded even when nothing was deleted, which starts the
					// next 24-hour window. apply() writes it asynchronously.
					editor.putLong("clear_time", nowDate.getTime());
					editor.apply();
				}
			} else if (output_str != null) {
				// The old file is deleted first so openFileOutput starts from empty. A failed
				// download (null text) is not cached, so it is downloaded again next time.
				context.deleteFile(filename);
				
				// MODE_PRIVATE keeps the entry readable only by this app. The text is written as
				// UTF-8 to match the reader in sampleFileInput.
				FileOutputStream fo = context.openFileOutput(filename, Context.MODE_PRIVATE);
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(fo, "UTF-8"));
				pw.append(output_str);
				pw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * API GetImageを実行
	 * 
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetImage(String sz_id, String sz_cipher) {
		StampDecoAPIEntity result;
		
		String url_ = context.getResources().getString(R.string.GET_IMAGE);
		// sz_id and sz_cipher are appended unencoded.
		url_ += "&sz_id=" + sz_id;
		url_ += "&sz_cipher=" + sz_cipher;
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * Sends the ADD_UP_RANKING request for one image, identified by sz_id and sz_cipher appended
	 * unencoded, through the same sendCommon path as sendGetImage.
	 */
	public StampDecoAPIEntity sendAddUpRanking(String sz_id, String sz_cipher) {
		StampDecoAPIEntity result;
		
		String url_ = context.getResources().getString(R.string.ADD_UP_RANKING);
		url_ += "&sz_id=" + sz_id;
		url_ += "&sz_cipher=" + sz_cipher;
		
		result = this.sendCommon(url_);
		
		return result;
	}
	
	/**
	 * API GetAuthedCampaignListを実行
	 */
	public StampDecoAPIEntity sendGetAuthedCampaignList(String id_list, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url_ = context.getResources().getString(R.string.GET_AUTHED_CAMPAIGN_LIST);
		// This sender bypasses sendCommon. The id list travels in the POST body as the "id_list"
		// part, and the DEBUG_FLAG host rewrite is not applied to this URL.
		url_ += "&page=" + page;
		url_ += "&count=" + count;
		
		try {
			// httpClientインスタンス生成.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(url_);
			
			MultipartEntity request_entity = new MultipartEntity();
			
			request_entity.addPart("id_list", new StringBody(id_list));
			
			httppost.setEntity(request_entity);
			
			// _sendData restores and saves cookies here exactly as it does for sendCommon.
			result = this._sendData(httpClient, httppost, request_entity);
			
			// httpClientResourceを開放.
			httpClient.getConnectionManager().shutdown();
			
		} catch (Exception e) {
			// Any exception, including an IOException from the post, is reported as error code "1"
			// with a generic message instead of being thrown.
			result = new StampDecoAPIEntity();
			result.setErrorCode_("1");
			result.setErrorMessage_("stamp decor api conection error");
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * API GetIdListImageを実行
	 * 
	 * 指定のIDリスト、キーワード、ページ数、出力件数で画像情報を取得する。
	 * 
	 * @param keyword キーワード
	 * @param page ページ数
	 * @param count 出力件数
	 * @return API実行結果
	 */
	public StampDecoAPIEntity sendGetIdListImage(String id_list, String keyword, String szcategory, String sort, int page, int count) {
		StampDecoAPIEntity result = null;
		
		String url = context.getResources().getString(R.string.GET_ID_LIST_IMAGE);
		
		try {
			// The keyword is URL-encoded, while the id list goes in the multipart body below, not
			// in the query string.
			url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
			
			url += "&sz_category=" + szcategory;
			
			url += "&sort=" + sort;
			
			url += "&page=" + page;
			
			url += "&count=" + count;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			// httpClientインスタンス生成.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(url);
			
			MultipartEntity request_entity = new MultipartEntity();
			
			request_entity.addPart("id_list", new StringBody(id_list));
			
			httppost.setEntity(request_entity);
			
			// As in sendGetAuthedCampaignList, failures become error code "1" in the returned
			// entity.
			result = this._sendData(httpClient, httppost, request_entity);
			
			// httpClientResourceを開放.
			httpClient.getConnectionManager().shutdown();
			
		} catch (Exception e) {
			result = new StampDecoAPIEntity();
			result.setErrorCode_("1");
			result.setErrorMessage_("stamp decor api conection error");
			e.printStackTrace();
		}
		
		return result;
	}
	
	// 共通API通信,Cookie処理
	
	/**
	 * API共通処理
	 */
	public StampDecoAPIEntity sendCommon(String url) {
		StampDecoAPIEntity result = null;
		
		// In debug mode every match of the production host in the URL is swapped for the test
		// host. replaceAll treats the host as a regular expression, in which each "." matches any
		// character.
		if(this.DEBUG_FLAG) {
			//URLを置換(STAMP_DECO_API_DOMAIN=>STAMP_DECO_API_DOMAIN_TEST)
			url = url.replaceAll(this.STAMP_DECO_API_DOMAIN, this.STAMP_DECO_API_DOMAIN_TEST);
		}
		
		try {
			// httpClientインスタンス生成.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(url);
			
			MultipartEntity request_entity = new MultipartEntity();
			
			// An empty MultipartEntity is attached, so the request is still a multipart POST while
			// all parameters travel in the URL.
			httppost.setEntity(request_entity);
			
			result = this._sendData(httpClient, httppost, request_entity);
			
			// httpClientResourceを開放.
			httpClient.getConnectionManager().shutdown();
			
		} catch (Exception e) {
			// Exceptions other than StampDecoException, such as an IOException from the
			// connection, end up here with code "1".
			result = new StampDecoAPIEntity();
			result.setErrorCode_("1");
			result.setErrorMessage_("stamp decor api conection error");
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Performs one POST with cookie persistence. Saved cookies are loaded into the client before
	 * the request, and the cookie string returned by CommonAPI is saved afterwards for the next
	 * call. A StampDecoException becomes the entity's error code and message with null XML, and an
	 * IOException propagates to the caller.
	 */
	private StampDecoAPIEntity _sendData(DefaultHttpClient httpClient, HttpPost httppost, MultipartEntity request_entity) throws IOException {
		
		StampDecoAPIEntity object = new StampDecoAPIEntity();
		
		String data = null;
		String[] return_str;
		SharedPreferences cookieData;
		
		try {
			// A fresh CommonAPI is made for each call and given the user agent stored under
			// "user_agent". It is empty if none was stored.
			CommonAPI common = new CommonAPI();
			SharedPreferences uaData = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			common.setUserAgent(uaData.getString("user_agent", ""));
			
			cookieData = this.getContext().getSharedPreferences("cookie_data", Context.MODE_PRIVATE);
			String cookie_info = cookieData.getString("cookie_info", "");
			// The stored text has the form CommonAPI produces: name=value pairs, each ending in
			// ";".
			if(cookie_info != null && cookie_info != "") {
				//Cookie作成
				 BasicClientCookie cookie = null;
				 
				 // Entries are split on ";" and then on "=", and an entry without "=" is skipped.
				 // For example, "sid=1;lang=ja;" yields cookies named sid and lang.
				 String[] cookie_str1 = cookie_info.split(";");
				 int cookie_str1_len = cookie_str1.length;
				 for(int i = 0; i < cookie_str1_len; i++) {
					 
					 String cookie_str2 = cookie_str1[i];
					 
					 cookie_str2 = cookie_str2.trim() + ";";
					 if(cookie_str2 != null && cookie_str2 != "") {
						 String[] cookie_str3 = cookie_str2.split("=");
						 if(cookie_str3.length > 1) {
							 cookie = new BasicClientCookie(cookie_str3[0], cookie_str3[1]);
							 if(this.DEBUG_FLAG) {
								 // Cookies are scoped to the host that matches the current
								 // DEBUG_FLAG, with path "/", so the client sends them on every
								 // API path of that host.
								 cookie.setDomain(this.STAMP_DECO_API_DOMAIN_TEST);
							 } else {
								 cookie.setDomain(this.STAMP_DECO_API_DOMAIN);
							 }
							 cookie.setPath("/");
							 
							 httpClient.getCookieStore().addCookie(cookie);
						 }
					 }
				 }
			}
			
			// URLへPOST
			return_str = common._send(httpClient, httppost, request_entity);
			data = return_str[0];//ここでレスポンス取得
			
			String cookieText = return_str[1];
			
			// The cookies are saved only when the client held at least one cookie. An empty cookie
			// string leaves the previously saved value in place.
			if(this.getContext()!= null && cookieText.length() > 0) {
				// Cookie保存
				SharedPreferences.Editor editor = cookieData.edit();
				// The whole string overwrites the previous value. Since it lists every cookie in
				// the client store, the restored cookies carry forward together with any new ones.
				editor.putString("cookie_info", cookieText);
				editor.apply();
				if(data != null) {
					
					//Cookie作成
					 BasicClientCookie cookie = null;
					 
					 // The returned cookies are added to this client in the same way as the
					 // restored ones. The caller shuts the client down after this method returns.
					 String[] cookie_str1 = cookieText.split(";");
					 int cookie_str1_len = cookie_str1.length;
					 for(int i = 0; i < cookie_str1_len; i++) {
						 
						 String cookie_str2 = cookie_str1[i];
						 
						 cookie_str2 = cookie_str2.trim() + ";";
						 if(cookie_str2 != null && cookie_str2 != "") {
							 String[] cookie_str3 = cookie_str2.split("=");
							 if(cookie_str3.length > 1) {
								 cookie = new BasicClientCookie(cookie_str3[0], cookie_str3[1]);
								 if(this.DEBUG_FLAG) {
									 cookie.setDomain(this.STAMP_DECO_API_DOMAIN_TEST);
								 } else {
									 cookie.setDomain(this.STAMP_DECO_API_DOMAIN);
								 }
								 cookie.setPath("/");
								 
								 httpClient.getCookieStore().addCookie(cookie);
							 }
						 }
					 }

				}
			}
			
		} catch (StampDecoException e) {
			// getCode() carries the ErrorCodeAPI value set by CommonAPI, for example "30001" for
			// HTTP 404.
			object.setErrorCode_(e.getCode());
			object.setErrorMessage_(e.getMessage());
		}
		// This is set after the catch so both paths return an entity. After a StampDecoException,
		// data is still null.
		object.setXml_(data);
		return object;
	}
	
	/**
	 * アプリケーションコンテキストを取得
	 * 
	 * @return アプリケーションコンテキスト
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * アプリケーションコンテキストをセット
	 * 
	 * @param context アプリケーションコンテキスト
	 */
	public void setContext(Context context) {
		this.context = context;
	}
}

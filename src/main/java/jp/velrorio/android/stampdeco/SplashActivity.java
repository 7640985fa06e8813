/*
 * Splash screen that does start-up work and then opens TopActivity. onCreate initializes the NCMB
 * SDK, passes the launch intent to LaunchHook and saves a user-agent string in the "user_info"
 * preferences. It then starts AdLoadTask, which calls the API in the background, parses ad items
 * from the XML and saves them under "m_ad" in the default preferences. onPostExecute then waits
 * 800 ms, starts TopActivity and finishes this activity, whether or not any ads were saved.
 */
package jp.velrorio.android.stampdeco;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.solrelor.mbaas.core.NCMB;
import com.solrelor.mbaas.core.LaunchHook;

import java.io.StringReader;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampCount;

import org.xmlpull.v1.XmlPullParser;

/**
 * スプラッシュ
 */
public class SplashActivity extends StampBaseActivity {

	/**
	 * Size of the four parallel ad arrays, so at most this many items can be stored.
	 */
	private int adCount = 20;

	@Override
	protected int getTitleResId() {
		return R.string.title_splash;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_splash;
	}
	
	@Override
    protected boolean hasNavigation() {
    	return true;
    }
	
	@Override
	protected boolean usesCustomTitle() {
		return false;
	}

	@Override
	protected int getSelectedTab() {
		return 1;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// 0.nc_api_key
		// 1.nc_client_key
		NCMB.initialize(getApplicationContext(), "YOUR_NCMB_APPLICATION_KEY", "YOUR_NCMB_CLIENT_KEY");

		LaunchHook.onLaunch(getIntent());

		// ユーザーエージェント保存
		String appName = getString(R.string.app_name);
		String appVersion = getString(R.string.app_version);
		String appBuild = getString(R.string.app_build);
		SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
		// The string is built from the app name, version, build, Android release and device model.
		// For example, A, 1.0, 3, 13 and X give "DECOME/A/1.0/3/13/X".
		String userAgent = String.format("DECOME/%s/%s/%s/%s/%s",
				appName,
				appVersion,
				appBuild,
				Build.VERSION.RELEASE,
				Build.MODEL
		);
		editor.putString("user_agent", userAgent);
		editor.apply();

        // ダイアログ表示
        showRestartDialog();

        // 広告情報取得処理
        new AdLoadTask().execute();
    }
    
    /**
	 * 広告情報取得クラス
	 */
	private class AdLoadTask extends AsyncTask<String, Integer, Long> {
	    public AdLoadTask() {
	        super();
	    }

	    @Override
	    protected Long doInBackground(String... strings) {
	    	// API,Transformer
	    	StampDecoApiClient api = new StampDecoApiClient(SplashActivity.this);
	    	StampTransform transformer = new StampTransform();

	    	// APIレスポンス
	    	StampCount adResponse;

	    	// 広告情報
	    	adResponse = api.listAll();

	    	// レスポンス変換
	    	transformer.transformStartAppli(adResponse);

	    	// Parsing is done only when the transformed result code is "0" and the body is not empty.
	    	if (adResponse.getResultCode().equals("0") && adResponse.getBody().length() > 0) {
	    		// Pull parserのインスタンスを生成
	    		XmlPullParser parser = Xml.newPullParser();

	    		// 広告格納配列
	    		String[] adView = new String[adCount];
	    		String[] adPosition = new String[adCount];
	    		String[] adAgency = new String[adCount];
	    		String[] adType = new String[adCount];

	    		try {
	    			// Pull parserの設定
	    			parser.setInput(new StringReader(adResponse.getBody()));

	    			// イベントタイプ
	    			int evtType = parser.getEventType();

	    			// xmlから広告情報取得
	    			int i = 0;
	    			while (evtType != XmlPullParser.END_DOCUMENT) {
	    				if (evtType == XmlPullParser.START_TAG) {
	    					switch (parser.getName()) {
	    						case "view":
									adView[i] = parser.nextText();
	    							break;
	    						case "position":
									adPosition[i] = parser.nextText();
	    							break;
	    						case "agenciy":
									adAgency[i] = parser.nextText();
	    							break;
	    						case "type":
									adType[i] = parser.nextText();
	    							break;
	    					}
	    				}
	    				// The end of each item moves i on, so the next item's fields fill the next
	    				// slot, and i ends as the item count.
	    				if (evtType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
	    					i++;
	    				}
	    				evtType = parser.next();
	    			}

	    			// 広告をローカルに保存
	    			String adSections = "";
	    			// Each item is saved as four fields, each followed by "__": view, position,
	    			// agency and type.
	    			for (int j = 0; j < i; j++) {
	    				adSections = adSections
									+ adView[j] + "__" + adPosition[j] + "__" + adAgency[j] + "__" + adType[j] + "__";
	    			}

					// Stored in the default preferences, not in the "user_info" file used in
					// onCreate.
					SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).edit();

	    			pref.putString("m_ad", adSections);
	    			pref.apply();
	    			
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Long result) {
	    	(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
				public void run() {
					// トップ画面を表示
					Intent topIntent = new Intent(getApplication(), TopActivity.class);
					startActivity(topIntent);
					// Finishing removes the splash screen, so Back from TopActivity does not
					// return to it.
					finish();
				}
			}, 800L);
		}
	}
}

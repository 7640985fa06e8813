package jp.velrorio.android.stampdeco;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Campaign Auth Detail Activity -- Secret Campaign Stamp Auth Activity
 *
 * Shows a campaign's description and stamp thumbnails, lets the user type in a secret campaign code,
 * authorizes it with the Stamp Deco API and displays the result in a dialog.
 */
public class CampaignAuthDetailActivity extends StampBaseActivity {

	// String Variables
	/** Campaign ID **/
	private String campaignId;
	private String authId;
	private String authToken;

	private String inputCode;

	// StampCount Variables
	private StampCount listResponse;
	private StampCount[] detailResponses;

	private WebView descriptionView;

	private List<StampMeta> items = null;

	private int maxItems = 20;

	// -- UI EditText Widgets/View Variables --
	private EditText codeInput;

	// Boolean Variables
	private boolean authenticated = false;

	// -- Click Listeners --
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.auth_submit) {
				// The code is read here on the UI thread because DetailAuthTask.doInBackground
				// reads inputCode off the UI thread and must not touch the view.
				inputCode = codeInput.getText().toString();

				showRestartDialog();
				showProgress();
				Uri.Builder builder = new Uri.Builder();
				new DetailAuthTask(CampaignAuthDetailActivity.this).execute(builder);
			}

			if (v.getId() == R.id.auth_close) {
				finish();
			}
		}
	};

	private String comment = "";

	String htmlHeader = "<html lang=\"ja\"><head><meta charset=\"utf-8\" /></head><body>";
	String htmlFooter = "</body></html>";

	/**
	 * Runs on the UI thread from DetailLoadTask.onPostExecute, so it must come after
	 * loadCampaignList has filled items and comment.
	 */
	protected void showThumbnails(){

		// The campaign comment is wrapped in a UTF-8 HTML page so the WebView renders the Japanese
		// text correctly. There is no base URL, so relative links in the comment do not resolve.
		descriptionView.loadDataWithBaseURL(null, htmlHeader + comment + htmlFooter, "text/html", "UTF-8", null);

		LinearLayout stampsLayout = (LinearLayout) findViewById(R.id.stamps_layout);
		// Old thumbnails are cleared first, so calling this again does not duplicate the images.
		stampsLayout.removeAllViews();

	for( int i = 0; i < items.size(); i++ ){
		// Each stamp is decoded in its own try block. A stamp whose data fails to decode is
		// skipped, and the remaining stamps are still shown.
		try {
			StampMeta item = items.get(i);
			// setup imagedata
			InputStream stampsStream = new ByteArrayInputStream(Base64.decode(item.getThumbnail(), Base64.DEFAULT));
			Bitmap bitmap = BitmapFactory.decodeStream(stampsStream);
			// Every thumbnail is scaled to a square of thumbnailSizeDp, converted to pixels
			// for the current screen density.
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, StampUtils.dpToPx(this, thumbnailSizeDp), StampUtils.dpToPx(this, thumbnailSizeDp), false);
			ImageView image = new ImageView(this);
			image.setImageBitmap(resized);

			stampsLayout.addView(image);
		}catch(Exception e){
			//for unexpected errors
			e.printStackTrace();
		}
	}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// This is the campaign to list. authenticate may later overwrite it with the cp_id from
		// the server reply.
		campaignId = intent.getStringExtra("cp_id");

		// Get views from layout XML.
		descriptionView = (WebView) findViewById(R.id.description_view);
		codeInput = (EditText) findViewById(R.id.auth_code);

		Button submitButton = (Button) findViewById(R.id.auth_submit);
		Button closeButton = (Button) findViewById(R.id.auth_close);


		// Set button click listeners.
		submitButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);

		showRestartDialog();
		showProgress();
		Uri.Builder builder = new Uri.Builder();
		// The campaign list and thumbnails are loaded in the background, and showThumbnails runs
		// once the load finishes.
		new DetailLoadTask(this).execute(builder);
	}


	/**
	 * Authenticate user-input secret code.
	 */
	private void authenticate(String code){

		// Track the code input event.
		if(code != null && code.length() > 0) {
			StampUtils.trackEvent(getApplicationContext(), "CAMPAIGN", "BTN_PRESS_CAMPAIGN_CODE_INPUT", "[code:"+code+"]", null);
		}

		// Each attempt starts unauthenticated, so an earlier success does not carry over.
		authenticated = false;
		authId = null;
		authToken = null;

		// Initialize StampDeco API Client.
		StampDecoApiClient apiClient = new StampDecoApiClient(this);

		// Initialize Transform.
		StampTransform transform = new StampTransform();

		// Load campaigns by code from Stamp Deco API.
		authResponse = apiClient.listByCpCode(Uri.encode(code));

		// Transform the response in place.
		transform.transformAuthCampaign(authResponse);

		// The code is only accepted when the transformed result code is "0" and the body holds an XML
		// body. Any other reply leaves authenticated false.
		if (authResponse.getResultCode().equals("0")) {
			// Check XML body.
			if (authResponse.getBody().length() > 0){
				// Initialize XmlPullParser.
				XmlPullParser responseParser = Xml.newPullParser();
				try{
					responseParser.setInput(new StringReader(authResponse.getBody()));

					int eventType = responseParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						String name;
						switch (eventType)
						{
							case XmlPullParser.START_TAG:
								name = responseParser.getName();
								// Only cp_id, cp_auth_id and cp_auth_token are kept, and other
								// tags are ignored. If a tag repeats, its last value wins.
								switch(name){
									case "cp_id":
										campaignId = responseParser.nextText();
										break;
									case "cp_auth_id":
										authId = responseParser.nextText();
										break;
									case "cp_auth_token":
										authToken = responseParser.nextText();
										break;
								}
								break;
							case XmlPullParser.END_TAG:
								break;
						}
						eventType = responseParser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// check authentication variables and set result.
				if (campaignId != null && authId != null && authToken != null) {
					authenticated = true;

					// Setup database helper.
					StampDatabase database = new StampDatabase(this);

					try{
						// Open database connection.
						database.open();

						// Store campaign information.
						database.beginTransaction();
						// The campaign is stored together with the code the user typed.
						database.saveCampaign(campaignId, authId, authToken, code);
						database.setTransactionSuccessful();
						database.endTransaction();
						database.close();

					}catch (Exception e){
						// endTransaction is called on both paths, so a failed save does not leave
						// the transaction open or the database connection held.
						database.endTransaction();
						database.close();
					}
				}
			}
		}

	}

	/**
	 * Called from DetailLoadTask.doInBackground, off the UI thread. It fills items, comment and
	 * detailResponses for showThumbnails.
	 */
	protected void loadCampaignList(String campaignId) {
		items = new ArrayList<>();

		// Initialize StampDeco API Client.
		StampDecoApiClient apiClient = new StampDecoApiClient(this);

		// Initialize Transform.
		StampTransform transform = new StampTransform();

		// maxItems is both the page size requested and the capacity of thumbFiles and
		// detailResponses. These arrays hold at most 20 entries.
		listResponse = apiClient.listByCpIdPaged(campaignId, maxItems);

		transform.transformStampList(listResponse);

		if (listResponse.getResultCode().equals("0") && listResponse.getBody().length() > 0){
			// Initialize XmlPullParser.
			XmlPullParser responseParser = Xml.newPullParser();
			// index of the current item; thumbnails are stored per item
			int idx = 0;
			String[] thumbFiles = new String[maxItems];
			detailResponses = new StampCount[maxItems];
			try{
				responseParser.setInput(new StringReader(listResponse.getBody()));

				int eventType = responseParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					String name;
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							name = responseParser.getName();
							switch(name){
								case "cp_title":
									responseParser.nextText();
									break;
								case "cp_comment1":
									comment = responseParser.nextText();
									break;
								case "sz_thumbnail_file":
									thumbFiles[idx] = responseParser.nextText();
									break;
							}

							break;
						case XmlPullParser.END_TAG:
							String tagName = responseParser.getName();
							// One empty StampMeta is added per item. Its image data is filled in
							// later through setThumbnail, at the same index.
							if( tagName.equals("item") ){
								items.add(new StampMeta());
								idx++;
							}
							break;
					}
					eventType = responseParser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			if( thumbFiles.length > 0 ){
				for( int i=0; i < thumbFiles.length; i++ ) {
					// A null slot is an item without a thumbnail file, or past the end of the list.
					if (thumbFiles[i] == null) {
						continue;
					}
					// One request is made per thumbnail. detailResponses[i] and items.get(i) refer
					// to the same item.
					detailResponses[i] = apiClient.getThumbnail(thumbFiles[i]);
					transform.transformThumbnail(detailResponses[i]);

					String data = "";
					// When a reply has no body, or its body holds no data tag, the item keeps no
					// image data.
					if (detailResponses[i].getBody().length() > 0) {
						// Initialize XmlPullParser.
						XmlPullParser thumbParser = Xml.newPullParser();
						try {
							thumbParser.setInput(new StringReader(detailResponses[i].getBody()));

							int eventType = thumbParser.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								String name;
								switch (eventType){
									case XmlPullParser.START_TAG:
										name = thumbParser.getName();
										switch(name){
											case "data":
												data = thumbParser.nextText();
												break;
										}
										break;
									case XmlPullParser.END_TAG:
										break;
								}
								eventType = thumbParser.next();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (data.length() > 0) {

							// skip the 6-character prefix, then pad to a multiple of 4 for Base64
							data = data.substring(6);

							// Base64 needs a length that is a multiple of 4. For example, a
							// payload of length 10 gives 10 % 4 = 2, so two "=" are added to make
							// 12.
							int lastCnt = data.length() % 4;

							if (lastCnt != 0) {
								int gap = 4 - lastCnt;
								for (int g = 0; g < gap; g++) {
									data = data.concat("=");
								}
							}

							items.get(i).setThumbnail(data);
						}
					}
				}
			}
		}

	}

	/**
	 * The constructor argument is not stored. The task reaches the activity through the implicit
	 * outer-class reference.
	 */
	public class DetailAuthTask extends AsyncTask<Uri.Builder, Void, String> {

		public DetailAuthTask(AppCompatActivity activity) {
		}

		@Override
		protected String doInBackground(Uri.Builder... params) {
			authenticate(inputCode);
			return null;
		}

		@Override
		protected void onPostExecute(String results) {

			// Runs on the UI thread after authenticate has finished, so the authenticated, authId
			// and authToken values it reads are final.
			showResultDialog();

			dismissProgress();
		}

	}

	public class DetailLoadTask extends AsyncTask<Uri.Builder, Void, String> {

		public DetailLoadTask(AppCompatActivity activity) {
		}

		@Override
		protected String doInBackground(Uri.Builder... params) {
			//load campaign stamps
			loadCampaignList(campaignId);
			return null;
		}

		@Override
		protected void onPostExecute(String results) {

			showThumbnails();

			dismissProgress();
		}

	}

	/**
	 * display dialog box with authorize results
	 */
	private void showResultDialog(){
		// On success, the auth values are passed to CampaignDetailActivity with the same extra
		// keys that this activity reads (cp_id).
		if (authenticated) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// -- set dialog title and message --
			alertDialogBuilder.setTitle(getString(R.string.label_auth_success));
			alertDialogBuilder.setMessage(getString(R.string.label_auth_success_confirm));
			// -- set button --
			alertDialogBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(CampaignAuthDetailActivity.this, CampaignDetailActivity.class);
					intent.putExtra("cp_id", campaignId);
					intent.putExtra("cp_auth_id", authId);
					intent.putExtra("cp_auth_token", authToken);
					startActivity(intent);
				}
			});
			alertDialogBuilder.setNegativeButton(getString(R.string.close_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
		// The success dialog cannot be dismissed by touching outside it. The user has to pick one
		// of its buttons.
		alertDialogBuilder.show().setCanceledOnTouchOutside(false);

		} else { // when authentication failed
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// -- set dialog title and message --
			alertDialogBuilder.setTitle(getString(R.string.label_auth_err_title));
			alertDialogBuilder.setMessage(getString(R.string.label_auth_err_msg));
			// -- set button --
			alertDialogBuilder.setPositiveButton(getString(R.string.close_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
		alertDialogBuilder.show();
		}
	}

	
	// For Campaign Authentication.
	private StampCount authResponse;

	@Override
	protected boolean hasNavigation() {
		return false;
	}

	@Override
	protected boolean hasHomeButton() {
		return false;
	}

	@Override
	protected boolean usesCustomTitle() {
		return false;
	}

	@Override
	protected int getTitleResId() {
		return R.string.app_name;
	}

	@Override
	protected int getLayoutResId() {
		return jp.velrorio.android.stampdeco.R.layout.activity_campaign_auth_detail;
	}

	@Override
	protected int getSelectedTab() {
		// This keeps the same tab selected as the secret-code screen.
		return 1;
	}
}

package jp.velrorio.android.stampdeco;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Campaign Auth Secret Activity -- Secret Campaign Stamp Auth Activity
 * 
 * Lets the user type in a secret campaign code, authorizes it with the Stamp Deco API
 * and displays the result in a dialog.
 */
public class CampaignAuthSecretActivity extends StampBaseActivity {

	// String Variables
	/** Campaign ID **/
	private String campaignId;
	private String authId;
	private String authToken;

	private String inputCode;

	// -- UI Button Widgets/View Variables --
	Button confirmButton;

	// -- UI EditText Widgets/View Variables --
	private EditText codeInput;
	
	// Boolean Variables
	private boolean authenticated = false;

	// -- Click Listeners --
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.auth_submit) {
				// The code is read on the UI thread before the background task runs authenticate.
				inputCode = codeInput.getText().toString();

				showRestartDialog();
				showProgress();
				Uri.Builder builder = new Uri.Builder();
				new SecretAuthTask(CampaignAuthSecretActivity.this).execute(builder);
			}

			if (v.getId() == R.id.auth_close) {
				finish();
			}

			// Opens the campaign detail with the values from the last authentication. Before any
			// success, these extras are null.
			if (v.getId() == R.id.secret_submit) {
				Intent intent = new Intent(CampaignAuthSecretActivity.this, CampaignDetailActivity.class);
								intent.putExtra("cp_id", campaignId);
								intent.putExtra("cp_auth_id", authId);
								intent.putExtra("cp_auth_token", authToken);
				startActivity(intent);
			}
		}
	};

	/**
	 * Sets up the views and button click listeners.
	 * @param savedInstanceState saved instance state, null on first creation
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout comes from getLayoutResId, so the views must be looked up only after
		// super.onCreate.
		super.onCreate(savedInstanceState);

		// Get views from layout XML.
		codeInput = (EditText) findViewById(R.id.auth_code);

		Button submitButton = (Button) findViewById(R.id.auth_submit);
		Button closeButton = (Button) findViewById(R.id.auth_close);
		confirmButton = (Button) findViewById(R.id.secret_submit);


		// Set button click listeners.
		submitButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		// The confirm button shares the listener with the others, and the id check in onClick
		// decides what it does.
		confirmButton.setOnClickListener(clickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * The constructor argument is not stored. The task reaches the activity through the implicit
	 * outer-class reference.
	 */
	public class SecretAuthTask extends AsyncTask<Uri.Builder, Void, String> {

		public SecretAuthTask(AppCompatActivity activity) {
		}

		@Override
		protected String doInBackground(Uri.Builder... params) {
			authenticate(inputCode);
			return null;
		}

		@Override
		protected void onPostExecute(String results) {

			// Runs on the UI thread after authenticate, so the result fields are set before the
			// dialog reads them.
			showResultDialog();

			dismissProgress();
		}

	}

	/**
	 * display dialog box with authorize results
	 */
	private void showResultDialog(){
		// The confirm button on the screen is only enabled after a successful authentication,
		// since it opens the campaign of the last attempt.
		confirmButton.setEnabled(authenticated);
		if (authenticated) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// -- set dialog title and message --
			alertDialogBuilder.setTitle("認証完了");
			alertDialogBuilder.setMessage("認証されました！\nGETしたスタンプを確認しますか？");
			// -- set button --
			alertDialogBuilder.setPositiveButton("確認する", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(CampaignAuthSecretActivity.this, CampaignDetailActivity.class);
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
			// The success dialog cannot be dismissed by touching outside it. The user has to
			// choose to confirm or close.
			alertDialogBuilder.show().setCanceledOnTouchOutside(false);

		} else {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("エラー");
			alertDialogBuilder.setMessage("プロモーションコードが違います！\nプロモーションコードは半角英数字を入力してください。");
			// -- set button --
			alertDialogBuilder.setPositiveButton(getString(R.string.close_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialogBuilder.show();
		}
	}

	/**
	 * Authenticate user-input secret code.
	 */
	private void authenticate(String code){

		// Track the code input event.
		if(code != null && code.length() > 0) {
			// The tracking label includes the typed code, and an empty or null code is not
			// tracked.
			StampUtils.trackEvent(this, "CAMPAIGN", "BTN_PRESS_CAMPAIGN_CODE_INPUT", "[code:"+code+"]", null);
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
						database.saveCampaign(campaignId, authId, authToken, code);
						database.setTransactionSuccessful();
						database.endTransaction();
						database.close();

					}catch (Exception e){
						// endTransaction and close are called on both paths, so a failed save does
						// not keep the database open.
						database.endTransaction();
						database.close();
					}
				}
			}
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
		return jp.velrorio.android.stampdeco.R.layout.activity_campaign_auth_secret;
	}

	@Override
	protected int getSelectedTab() {
		return 1;
	}
}

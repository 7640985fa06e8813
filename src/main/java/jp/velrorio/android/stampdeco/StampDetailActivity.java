/*
 * Shows one stamp GIF fetched from the API and lets the user step through a list of stamps, toggle
 * a favourite, save the image and hand it to other apps. onCreate reads the stamp id, the cipher
 * and the optional parallel id and cipher lists from the Intent, finds the buttons and starts
 * StampLoadTask. That task's background half fills imageBase64 through loadStampData, and its UI
 * half decodes it into imageBytes and enables the actions through loadStampImage. changeStamp
 * rewrites stampIndex, stampId and stampCipher and repeats that load. Every save and share path
 * names its file from stampId, and storage writes go through StampDetailStoragePermissions.
 */
package jp.velrorio.android.stampdeco;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampNote;
import jp.velrorio.android.stampdeco.util.ConnectionChecker;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class StampDetailActivity extends StampBaseActivity  {

	private StampCount stampData;
	private StampCount statusData;

	/**
	 * Decoded GIF, assigned only in loadStampImage, so until a load finishes it is null or still
	 * holds the previous stamp.
	 */
	private byte[] imageBytes;
	private String stampId;
	private String stampCipher;
	/**
	 * Entry i here and in stampCiphers belong to the same stamp, and stampIndex selects into both,
	 * so changeStamp needs both arrays non-null and stampCiphers at least as long as stampIds.
	 */
	private String[] stampIds;
	private String[] stampCiphers;
	private String spName = "";
	private int stampIndex = 0;

	private ImageView stampImageView;
	private TextView spNameView;
	private Button lineButton;
	private Button mailButton;
    private Button favoriteAddButton;
    private Button favoriteRemoveButton;
    private Button downloadButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	
	/**
	 * Written by loadStampData on a background thread and read afterwards by loadStampImage on the
	 * UI thread; an empty string means no image data came back.
	 */
	private String imageBase64 = "";

	private final String[] shareAppPackages = new String[] {
			"com.google.android.gm",
			"jp.naver.line.android",
			"com.facebook.katana",
			"com.twitter.android",
	};

	/**
	 * A NameNotFoundException for the package at index 1 of shareAppPackages gives false; any
	 * other outcome gives true.
	 */
	private Boolean isLineInstalled(){
		try {
			getPackageManager().getApplicationInfo(shareAppPackages[1], android.content.pm.PackageManager.GET_META_DATA);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same name pattern that saveToCacheDir writes, e.g. id 123 gives
	 * <cache>/StampDecor_123.gif; nothing is created here.
	 */
	private String getCacheFilePath( String id ) {
		
		String cacheDir = getCacheDir().getPath();
    	
    	File dir = new File( cacheDir );
    	String imageFileName = "StampDecor_" + id + ".gif";
		return dir.getPath() + "/" + imageFileName;
	}

	/**
	 * Same naming under the stampdecor folder of external storage, where saveToPublicDir writes;
	 * the send, line and download handlers use it to find the saved GIF.
	 */
	private String getExternalFilePath( String id ) {
		
		String externalDir = Environment.getExternalStorageDirectory().getPath() + "/stampdecor";
    	
    	File dir = new File( externalDir );
    	String imageFileName = "StampDecor_" + id + ".gif";
		return dir.getPath() + "/" + imageFileName;
	}

	void showSaveErrorToast() {
	  	Toast.makeText(this, getString(R.string.request_send_photo_error), Toast.LENGTH_LONG).show();
    }

	void showNeverAskToast() {
	  	Toast.makeText(this, getString(R.string.storage_never_ask), Toast.LENGTH_LONG).show();
    }

	/**
	 * Runs on the UI thread after a load task. An empty imageBase64 throws into the outer catch,
	 * which opens a dialog offering a retry or finishing the activity; touching outside does not
	 * close it. Otherwise the string is decoded and handed to Glide, and the five action buttons
	 * are enabled. An exception in that inner block is caught there, so it still reaches the
	 * enabled branch.
	 */
	protected void loadStampImage() {

		boolean isImageErr = false;
		try {
			if ( imageBase64.length() > 0 ) {
				try {
					imageBytes = Base64.decode(imageBase64,Base64.DEFAULT);

					this.stampImageView = (ImageView)findViewById(R.id.image);
					// Requested at 400 by 400 pixels as an animated GIF, cross-fading over
					// whatever the view showed before.
					RequestBuilder<GifDrawable> requestBuilder = Glide.with(this).asGif().load(imageBytes).
							apply(new RequestOptions().override(400,400));
					requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
					requestBuilder.into(stampImageView);
				} catch(Exception e){
					e.getMessage();

				}
			} else {
                throw new Exception();
			}
		} catch(Exception e) {
			isImageErr = true;
		}
		
		if ( isImageErr ) {
			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
			errorDialogBuilder.setMessage(this.getString(R.string.becrash_ioerror));
			errorDialogBuilder.setPositiveButton(this.getString(R.string.becrash_reaccess), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	                 // The retry fetches the current stampId and stampCipher again and comes back
	                 // here from onPostExecute.
	                 showProgress();
	                 new StampLoadTask().execute();
				}
			});
			errorDialogBuilder.setNegativeButton(this.getString(R.string.becrash_finAppButton), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StampDetailActivity.this.finish();
				}
			});
			AlertDialog dlg = errorDialogBuilder.show();
			dlg.setCanceledOnTouchOutside(false);
		} else {
			lineButton.setEnabled(true);
			mailButton.setEnabled(true);
			favoriteAddButton.setEnabled( true );
			favoriteRemoveButton.setEnabled( true );
			downloadButton.setEnabled( true );
		}
	}
	 
	/**
	 * Shares the cache file for stampId through the app's FileProvider authority and the system
	 * chooser. getUriForFile throws IllegalArgumentException when the file lies outside the
	 * provider's configured paths; photoUri then stays null and an error toast appears instead.
	 */
	void shareStampImage() {

		StampDetailStoragePermissions.handleBytesWithPermission(this, imageBytes);
		// This method does not write the file; the chooser gets whatever sits at the cache path
		// for stampId.
		File file = new File( getCacheFilePath(stampId) );

        Uri photoUri = null;
        try {
            photoUri = FileProvider.getUriForFile(
                    this, "jp.velrorio.android.stampdeco.provider", file);
        } catch(IllegalArgumentException exp) {}

        if ( photoUri != null ) {

            ShareCompat.IntentBuilder.from(this)
                    .setChooserTitle("")
                    .setSubject("")
                    .setStream(photoUri)
                    .setType("image/*")
                    .startChooser();

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.request_save_photo_error), Toast.LENGTH_LONG).show();
        }

    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		StampDetailStoragePermissions.onPermissionResult(this, requestCode, grantResults);
	}

	void onPermissionDenied(permissions.dispatcher.PermissionRequest request) {
        Toast.makeText(this, getString(R.string.request_permission_denied), Toast.LENGTH_LONG).show();
	}

	void onStoragePermissionGranted() {}

	/**
	 * Overwrites <cache>/StampDecor_<stampId>.gif, the path getCacheFilePath gives for the same
	 * id. An IOException is only printed, so the caller learns nothing of a failed write.
	 */
	public void saveToCacheDir(byte[] data) {
	    
		String cacheDir = getCacheDir().getPath();
		
		// フォルダを作成(ファイルを保存する前に、フォルダを作らないとダメっぽい)
		File dir = new File( cacheDir );
		if(!dir.exists()) {
			if(!dir.mkdir()){
				Log.e("Debug", "Make Dir Error");
			}
		}

		String imageFileName = "StampDecor_" + stampId;
		File file = new File(dir, imageFileName + ".gif");
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			fos.close();
			
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The target path must stay in step with getExternalFilePath. mkdir creates only the last
	 * folder, so the storage root must already exist. A failed write is shown and returns false.
	 */
	public boolean saveToPublicDir(byte[] data) {
	    
		String externalDir = Environment.getExternalStorageDirectory().getPath() + "/stampdecor";
		
		// フォルダを作成(ファイルを保存する前に、フォルダを作らないとダメっぽい)
		File dir = new File( externalDir );
		if(!dir.exists()) {
			if(!dir.mkdir()){
				Log.e("Debug", "Make Dir Error");
			}
		}

		String imageFileName = "StampDecor_" + stampId;
		File file = new File(dir, imageFileName + ".gif");
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			fos.close();
			
		} catch(IOException e) {
			e.printStackTrace();
			showSaveErrorToast();
			return false;
		}
		return true;
	}

	/**
	 * Runs on StampLoadTask's background thread: fetches the stamp, passes the response through
	 * StampTransform, then walks the XML body. When several data elements occur, the last one's
	 * text wins, and a parse error keeps what was read before it. Non-empty text is normalized by
	 * StampUtils into imageBase64.
	 */
	protected void loadStampData(String id, String cipher) {
		
		// Reset before the request so a response without image data leaves an empty string, not
		// the previous stamp's Base64.
		imageBase64 = null;
		String imgStr = "";
		imageBase64 = "";
		
		StampDecoApiClient apiClient = new StampDecoApiClient(this);
		StampTransform stampTransform = new StampTransform();

		stampData = apiClient.listBySzIdCipher(id,cipher);
		stampTransform.transform(stampData);
		
		XmlPullParser xmlParser = Xml.newPullParser();
		
		// getBody must not return null; an empty body skips parsing and leaves imageBase64 empty.
		if ( stampData.getBody().length() > 0 ) {
			xmlParser = Xml.newPullParser();
			try {
				xmlParser.setInput(new StringReader(stampData.getBody()));
				for (int eventType = xmlParser.getEventType() ;
						eventType != XmlPullParser.END_DOCUMENT;
						eventType = xmlParser.next()){
					if(eventType == XmlPullParser.START_TAG && xmlParser.getName().equals("data") ) {
						// nextText leaves the parser on the end tag, so the loop's next() resumes
						// after this element.
						imgStr = xmlParser.nextText();
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if ( imgStr.length() > 0 ) {
				imageBase64 = StampUtils.normalizeBase64(imgStr);
			}
		}
	}
	
	/**
	 * The XML is walked, but nothing from the status element is kept; the call matters only for
	 * the request itself; StatusLoadTask runs it off the UI thread.
	 */
	protected void loadStampStatus(String id, String cipher) {

		StampDecoApiClient apiClient = new StampDecoApiClient(this);
		StampTransform stampTransform = new StampTransform();
		
		statusData = apiClient.listBySzCipherLegacy(id,cipher);
		stampTransform.transform(statusData);
		
		XmlPullParser xmlParser = Xml.newPullParser();
		
		if ( statusData.getBody().length() > 0 ) {
			xmlParser = Xml.newPullParser();
			try {
				xmlParser.setInput(new StringReader(statusData.getBody()));
				for (int eventType = xmlParser.getEventType() ;
						eventType != XmlPullParser.END_DOCUMENT;
						eventType = xmlParser.next()){
					if(eventType == XmlPullParser.START_TAG ) {
						if ( xmlParser.getName().equals("status")  ) {
						}
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

    
    /**
     * The caller shows the progress indicator before execute; onPostExecute shows the image or the
     * retry dialog and then hides it.
     */
    public class StampLoadTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params) {
		    loadStampData( stampId, stampCipher );
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
	        loadStampImage();
            dismissProgress();
        }

    }
    
    /**
     * Sends the status request off the UI thread; afterwards loadStampImage runs again from the
     * current imageBase64 and the progress indicator is dismissed.
     */
    public class StatusLoadTask extends AsyncTask<String, Void, String> {
        
        @Override
        protected String doInBackground(String... params) {
		    loadStampStatus( stampId, stampCipher );
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
		    loadStampImage();
            dismissProgress();
        }
    }
    
    /**
     * Moves stampIndex one step for the arrow id, clamped to 0 through stampIds.length - 1, so a
     * press at either end changes nothing. With 3 stamps at index 1, next gives index 2, which
     * shows prev and hides next. The new id and cipher then replace stampId and stampCipher, the
     * favourite buttons follow the database, and StampLoadTask refetches. The return value is
     * always false.
     */
    public boolean changeStamp(int resId) {

		if ( resId == R.id.prevButton ) {
			if ( stampIndex > 0 ) {
				stampIndex--;
			}
		} else if ( resId == R.id.nextButton ) {
			if ( stampIndex + 1 < stampIds.length )  {
				stampIndex++;
			}
		}
		if ( stampIndex > 0  ) {
			prevButton.setVisibility(View.VISIBLE);
		} else {
			prevButton.setVisibility(View.GONE);
		}
		if ( stampIndex + 1 < stampIds.length  ) {
			nextButton.setVisibility(View.VISIBLE);
		} else {
			nextButton.setVisibility(View.GONE);
		}
		// Any other resId keeps stampIndex but still reloads that stamp.
		if ( stampIndex >= 0 && stampIndex < stampIds.length ) {
			stampId = stampIds[stampIndex];
			stampCipher = stampCiphers[stampIndex];
			
	        // Opened only for the favourite lookup, and closed on the error path too.
	        StampDatabase db = new StampDatabase(getApplicationContext());
	        try {
	        	db.open();
	    		StampNote favNote = db.getFavorite(stampId);
	    		db.close();
	    		
	    		if (favNote != null && favNote.getId() != null){//お気に入りに登録してあるデータ
	    	    	favoriteAddButton.setVisibility(View.GONE);
	    	    	favoriteRemoveButton.setVisibility(View.VISIBLE);
	    		}else{//お気に入りに登録していない
	    	    	favoriteAddButton.setVisibility(View.VISIBLE);
	    	    	favoriteRemoveButton.setVisibility(View.GONE);
	    		}
	        } catch(Exception e) {
	        	db.close();
	        }

            showRestartDialog();
            showProgress();    

			new StampLoadTask().execute();
		}
    	return false;    	
    }
    
    /**
     * Inserts a MediaStore image row pointing at filePath through the DATA column, adding
     * DATE_TAKEN only on Android Q and later; the success toast does not depend on what insert
     * returns.
     */
    void addToGallery(String filePath) {

	    ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);

        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

	  	Toast.makeText(this, getString(R.string.request_save_photo_success_msg), Toast.LENGTH_SHORT ).show();
    }
    
	/**
	 * Intent extras fill stampId, stampCipher and the lists before the favourite lookup, and
	 * StampLoadTask starts only after the buttons are found because its onPostExecute enables
	 * them.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();

		StampDetailStoragePermissions.checkStorageAndShow(this);

        stampId = it.getStringExtra( "sz_id" );
		spName = it.getStringExtra("sp_name");
		// A missing cipher becomes an empty string; stampId and spName may stay null.
		stampCipher = it.getStringExtra( "sz_cipher" ) != null ?  it.getStringExtra( "sz_cipher" ) : "";

		String szCategory;
		szCategory = ( it.getStringExtra( "sz_category" ) != null ) ? it.getStringExtra( "sz_category" ) : null;
		
		stampIndex = it.getIntExtra( "show_stamp_number", 0 );
    	stampIds = it.getStringArrayExtra("sz_id_list");
    	stampCiphers = it.getStringArrayExtra("sz_cipher_list");
    	String[] categoryIds = it.getStringArrayExtra("sz_category_list");
    	String[] categoryKeys = it.getStringArrayExtra("category_key_list");
    	String[] categoryNames = it.getStringArrayExtra("category_name_list");
    	
    	// Arrows are set up only for a non-empty list, e.g. index 0 of 3 hides prev and shows
    	// next; with no list, prevButton and nextButton stay null.
    	if ( stampIds != null && stampIds.length > 0 ) {
    		prevButton =  (ImageButton)findViewById(R.id.prevButton);
    		nextButton =  (ImageButton)findViewById(R.id.nextButton);

    		if ( stampIndex != 0 ) {
    			prevButton.setVisibility(View.VISIBLE);	
    		} else {
    			prevButton.setVisibility(View.GONE);
    		}
    		if ( stampIndex+1 != stampIds.length ) {
    			nextButton.setVisibility(View.VISIBLE);	
    		} else {
    			nextButton.setVisibility(View.GONE);
    		}
    	}    	
    	
		spNameView = (TextView)findViewById(R.id.display_title_timeline);	 
		spNameView.setText(spName);
		
		lineButton = (Button)findViewById(R.id.lineButton);
		mailButton =(Button)findViewById(R.id.mailButton);
	    favoriteAddButton= (Button) findViewById(R.id.btnFavAdd);
	    favoriteRemoveButton = (Button) findViewById(R.id.btnFavRemove);
	    downloadButton = (Button) findViewById(R.id.btnDownload);
	    Button closeButton = (Button) findViewById(R.id.btnOtherClose);

	    Button otherAppSendBtn = (Button) findViewById(R.id.btnSendContent);
		// For isStartedFromOtherApp or isPickedFromOtherApp, lineButton and mailButton are hidden
		// and the send button is shown.
		if ( isStartedFromOtherApp() || isPickedFromOtherApp() ) {
			lineButton.setVisibility(View.GONE);
			mailButton.setVisibility(View.GONE);
			otherAppSendBtn.setVisibility(View.VISIBLE);
		}
		
        StampDatabase db = new StampDatabase(this);
        try {
        	db.open();
    		StampNote favNote = db.getFavorite(stampId);
    		db.close();
    		
    		// Only the favourite case changes visibility here; otherwise both buttons keep their
    		// layout state.
    		if (favNote != null && favNote.getId() != null){//お気に入りに登録してあるデータ
    	    	favoriteAddButton.setVisibility(View.GONE);
    	    	favoriteRemoveButton.setVisibility(View.VISIBLE);
    		}
        } catch(Exception e) {
        	db.close();
        }

        showRestartDialog();
        showProgress();
		
		new StampLoadTask().execute();
		
		loadInterstitialAd();
        
	}
	
    @Override
	protected String getScreenType() {
    	return "DETAIL";
    }

    @Override
	protected int getSelectedTab() {
		return 1;
    }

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
        return R.layout.stamp_deco;
    }
    
    /**
     * Records other_app_start and stops if saveBytesWithPermission returns false. When
     * isPickedFromOtherApp holds, the external file path goes back in request_image_url; otherwise
     * a FileProvider Uri with read permission is set as data and EXTRA_STREAM. Each branch
     * finishes with RESULT_OK, except when no Uri can be made, which shows an error and keeps the
     * screen open.
     */
    void btnClickSendContent() {

    	// 外部app起動→選択を示す値を保存
		this.putPreference("other_app_start", null);

		if (!StampDetailStoragePermissions.saveBytesWithPermission(this, imageBytes)) {
			return;
		}
    	StampDetailStoragePermissions.openWithPermission(this, getExternalFilePath(stampId));
    	
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	if ( isPickedFromOtherApp() ) {
	    	Bundle extras = new Bundle();
	    	extras.putString("request_image_url", getExternalFilePath(stampId));
	    	intent.putExtras(extras);
	        setResult(RESULT_OK, intent);

	    	finish();
    	} else {
	
	    	File file = new File( getExternalFilePath(stampId) );
	    	Uri photoUri = null;
	    	try {
	    	    photoUri = FileProvider.getUriForFile(
	    	        this, "jp.velrorio.android.stampdeco.provider", file);
	    	} catch(IllegalArgumentException exp) {}
	    	
	    	if ( photoUri != null ) {
		        intent.setDataAndType(photoUri, "image/*");
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	intent.putExtra(Intent.EXTRA_STREAM, photoUri);
		    	setResult(RESULT_OK, intent);
		    	Toast.makeText(getApplicationContext(), getString(R.string.request_send_content_success_msg),
		    			Toast.LENGTH_SHORT).show();
		    	finish();
	    	} else {
	        	Toast.makeText(getApplicationContext(), getString(R.string.request_save_photo_error), Toast.LENGTH_SHORT).show();
	    	}
    	}
    }
    
   void btnClickClose() {
		finish();
    }

   void btnClickLine() {
	   StampUtils.trackEvent(getApplicationContext(),"STAMP_DETIAL", "STAMP_SEND_ALL", "["+stampId+"]", null);	    	
	   StampUtils.trackEvent(getApplicationContext(),"STAMP_DETIAL", "STAMP_SEND_TO_LINE", "["+stampId+"]", null);	    	
	   
       if ( isLineInstalled() ) {

			StampDatabase db = new StampDatabase(this);
            try {
            	db.open();
    			// On failure the catch ends the transaction without setTransactionSuccessful and
    			// still closes the database.
    			db.beginTransaction();
				db.addHistory(stampId);
    			db.setTransactionSuccessful();
    			db.endTransaction();
        		db.close();
            } catch(Exception e) {
    			db.endTransaction();
        		db.close();
            }               

            // The status request needs a connection; the share goes ahead without one.
            if ( ConnectionChecker.isConnected( this ) ) {
                showProgress();
                new StatusLoadTask().execute();
            }

            if (!StampDetailStoragePermissions.saveBytesWithPermission(this,this.imageBytes)) {
                return;
            }

    		Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.setAction(Intent.ACTION_VIEW);            
            intent.setData(Uri.parse("line://msg/image/"+getExternalFilePath(stampId))); 

            startActivity(intent);

    	} else {

    	    Toast.makeText(this, getString(R.string.google_line_not_install_error), Toast.LENGTH_SHORT).show();
    	}

    }

    /**
     * Same events, history record and online status request as btnClickLine but without the
     * install check, then hands over to shareStampImage.
     */
    void btnClickMail() {
	   StampUtils.trackEvent(getApplicationContext(),"STAMP_DETIAL", "STAMP_SEND_ALL", "["+stampId+"]", null);	    	
	   StampUtils.trackEvent(getApplicationContext(),"STAMP_DETIAL", "STAMP_SEND_TO_MAIL", "["+stampId+"]", null);	    	
	   
			StampDatabase db = new StampDatabase(this);
	        try {
	        	db.open();
				db.beginTransaction();
				db.addHistory(stampId);
				db.setTransactionSuccessful();
				db.endTransaction();
	    		db.close();
	        } catch(Exception e) {
				db.endTransaction();
	    		db.close();
	        }               

            if ( ConnectionChecker.isConnected( this ) ) {
                showProgress();
                new StatusLoadTask().execute();
            }
    			
    		shareStampImage();
    }
    
    
	/**
	 * Passes the arrow's view id, from which changeStamp picks the direction.
	 */
	void btnClickChangeImage(View v) {
		changeStamp(v.getId());
    }
    
	/**
	 * Starts the status request without checking the connection, opens the external file only when
	 * saveBytesWithPermission returns true, then shows the interstitial ad in every case.
	 */
	void btnClickDownload() {
	   StampUtils.trackEvent(getApplicationContext(),"STAMP_DETIAL", "STAMP_DOWNLOAD_ALL", "["+stampId+"]", null);	    	

		new StatusLoadTask().execute();

		if (StampDetailStoragePermissions.saveBytesWithPermission(StampDetailActivity.this, imageBytes)) {
			StampDetailStoragePermissions.openWithPermission(StampDetailActivity.this, getExternalFilePath( stampId ) );
		}

		showInterstitialAd();
	}
    
    /**
     * Passes 1 to StampUtils.setFavorite, where btnClickFavoriteRemove passes 0, then swaps the
     * buttons so only the opposite action is visible.
     */
    void btnClickFavoriteAdd() {
    	StampUtils.setFavorite(getApplicationContext(), stampId, 1);
		favoriteAddButton.setVisibility(View.GONE);
		favoriteRemoveButton.setVisibility(View.VISIBLE);
    }

    void btnClickFavoriteRemove() {
    	StampUtils.setFavorite(getApplicationContext(), stampId, 0);
		favoriteRemoveButton.setVisibility(View.GONE);
		favoriteAddButton.setVisibility(View.VISIBLE);
    }
}

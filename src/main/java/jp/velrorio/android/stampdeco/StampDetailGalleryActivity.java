package jp.velrorio.android.stampdeco;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

import permissions.dispatcher.PermissionRequest;

public class StampDetailGalleryActivity extends StampBaseActivity {

    private ImageButton previousButton;
    private ImageButton nextButton;

    private Button lineShareButton;
    private Button shareButton;
    private Button closeButton;
    private ImageView stampImageView;
    /**
     * Kept between 0 and gallerySize - 1 by navigateToStamp; its first value comes from the
     * "show_stamp_number" extra.
     */
    private int currentIndex = 0;
    private int gallerySize;
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Path of the image currently shown; both share actions and the import result read it, so
     * navigateToStamp updates it before loading the image.
     */
    private String photoPath;

    @Override
    protected String getScreenType() {
        return "DETAIL";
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
        return R.layout.activity_stamp_detail_gallery;
    }

    @Override
    protected int getSelectedTab() {
        return 1;
    }

    /**
     * Passes the clicked button's id so that navigateToStamp can work out the direction from it.
     */
    View.OnClickListener prevNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            navigateToStamp(v.getId());
        }
    };

    /**
     * Checks only shareAppPackages[1], so reordering that array changes which app this
     * tests for.
     */
    private Boolean isLineInstalled() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // reaching the return below means the package is installed.
            getPackageManager().getApplicationInfo(shareAppPackages[1], PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.DetailLineShareButton) {

                if (isLineInstalled().booleanValue()) {

                    Intent sendIntent = new Intent();
                    String uriline = "line://msg/image/" + photoPath;

                    sendIntent.setAction(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(uriline));
                    startActivity(sendIntent);
                } else {
                    Toast.makeText(StampDetailGalleryActivity.this, getString(R.string.error_no_line), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (v.getId() == R.id.DetailShareButton) {
                shareImageFile();
            }
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnTitleBackIcon) {
                //戻る
                finish();
            }
        }
    };

    /**
     * isLineInstalled reads index 1, so the LINE entry must stay in that position.
     */
    private final String[] shareAppPackages = {
            "com.google.android.gm",        //gmail
            "jp.naver.line.android",        //line
            "com.facebook.katana",          //facebook
            "com.twitter.android"           //Twitter
    };

    void showLoadError() {
        Toast.makeText(this, getString(R.string.error_image_load), Toast.LENGTH_LONG).show();
    }

    void showSaveError() {
        Toast.makeText(this, getString(R.string.error_image_save), Toast.LENGTH_LONG).show();
    }

    void onPermissionDenied(PermissionRequest requests) {
        Toast.makeText(this, getString(R.string.permission_denied_gallery), Toast.LENGTH_LONG).show();
    }

    void onGalleryPermissionGranted() {
    }

    void shareImageFile() {

        File shareImage = new File(photoPath);
        Uri uri = null;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this provider authority; the share is then dropped without any
            // message to the user.
            uri = FileProvider.getUriForFile(getApplicationContext(), "jp.velrorio.android.stampdeco.provider", shareImage);
        } catch (IllegalArgumentException e) {
            return;
        }

        if (uri != null) {
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
            builder.setStream(uri);
            builder.setType("image/*");
            builder.startChooser();
        }
    }


    public boolean navigateToStamp(int resId) {

        // The index moves by one and is clamped at both ends; any other id only refreshes the
        // buttons and the image. Example: with gallerySize 3 and currentIndex 2, pressing Next
        // fails the test 2 + 1 < 3, so the index stays 2, the next arrow becomes GONE and the
        // previous arrow stays VISIBLE.
        if (resId == R.id.PreviousButton) {
            if (currentIndex > 0) {
                currentIndex -= 1;
            }
        }
        if (resId == R.id.NextButton) {
            if (currentIndex + 1 < gallerySize) {
                currentIndex += 1;
            }
        }
        // previousButton and nextButton are non-null here because the listener that calls this
        // method is only attached when gallerySize > 0.
        if (currentIndex > 0) {
            previousButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.GONE);
        }
        if (currentIndex + 1 < gallerySize) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }

        // The range check keeps pathList.get from being called with an index outside the list, for
        // example when gallerySize is 0.
        if (currentIndex >= 0 && currentIndex < gallerySize) {
            photoPath = pathList.get(currentIndex);
            com.bumptech.glide.Glide.with(this) // activity or fragment
                    .load(photoPath)
                    .apply(new RequestOptions().override(400, 400))
                    .into(stampImageView);
        }

        // The result is the constant false, and prevNextClickListener ignores it.
        return false;
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The permission check starts before the extras are read; its outcome arrives later
        // through onRequestPermissionsResult.
        StampDetailGalleryPermissions.checkGalleryPermission(this);

        currentIndex = intent.getIntExtra("show_stamp_number", 0);
        // Missing extras default to 0; with gallerySize 0 the arrow buttons are neither looked up
        // nor given listeners.
        gallerySize = intent.getIntExtra("gallery_size", 0);
        pathList = intent.getStringArrayListExtra("path_list");
        // The first load and any share before the first navigation use this "photo_path" extra,
        // not pathList.get(currentIndex).
        photoPath = intent.getStringExtra("photo_path");

        if (gallerySize > 0) {
            previousButton = (ImageButton) findViewById(R.id.PreviousButton); //戻るボタン
            nextButton = (ImageButton) findViewById(R.id.NextButton); //進むボタン

            // Initial arrow state. Example: index 0 in a gallery of size 1 hides both arrows, and
            // index 1 of 3 shows both.
            if (currentIndex != 0) {
            //すでに先頭位置で戻るボタン非表示
                previousButton.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.GONE);
            }

            if (currentIndex + 1 != gallerySize) {
            //すでに最終位置で進むボタン非表示
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }

            previousButton.setOnClickListener(prevNextClickListener);
            nextButton.setOnClickListener(prevNextClickListener);

        }

        lineShareButton = (Button) findViewById(R.id.DetailLineShareButton);
        shareButton = (Button) findViewById(R.id.DetailShareButton);
        lineShareButton.setOnClickListener(shareClickListener);
        shareButton.setOnClickListener(shareClickListener);
        lineShareButton.setEnabled(true);
        shareButton.setEnabled(true);

        closeButton = (Button) findViewById(R.id.btnTitleBackIcon);
        closeButton.setOnClickListener(closeClickListener);

        //画像表示
        stampImageView = (ImageView) findViewById(R.id.image);

        //Glide
        RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(this).load(photoPath).apply(new RequestOptions().override(400, 400));
        // The cross-fade applies only to this first load; navigateToStamp loads without a
        // transition.
        request.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
        request.into(stampImageView);

        // When this screen serves a request from another app, sharing is hidden and the only way
        // out with a result is the import button.
        if (isStartedFromOtherApp()) {
            lineShareButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            Button importStampButton = (Button) findViewById(R.id.ImportStampButton);

            importStampButton.setVisibility(View.VISIBLE);//インポートボタン表示

            importStampButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    com.google.firebase.analytics.FirebaseAnalytics.getInstance(StampDetailGalleryActivity.this).logEvent("other_app_start", null);

                    Intent resultIntent = new Intent(Intent.ACTION_SEND);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        resultIntent.setData(Uri.parse("file://" + photoPath));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        resultIntent.setData(FileProvider.getUriForFile(getApplicationContext(), "jp.velrorio.android.stampdeco.provider", new File(photoPath)));
                        resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // RESULT_OK with the image URI goes back to the calling app, and finish then
                    // closes this screen.
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to the same helper that issued the request in onCreate.
        StampDetailGalleryPermissions.onGalleryPermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

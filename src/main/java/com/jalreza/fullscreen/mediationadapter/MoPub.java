/*
 * Builds a full-screen native ad from the MoPub SDK. fetch checks adUnitId and the adsizeW/adsizeH
 * parameters, initializes the SDK if needed (loading the GDPR consent dialog where it applies) and
 * requests a static native ad. It also constructs a hidden vertical layout of image, title,
 * description and button rows. When an ad loads, moPubNativeNetworkListener fills and reveals that
 * layout, records an impression and reports onReceived. Meanwhile a background thread downloads
 * the main or icon image through getBytesByUrl and getInputStream, then on the UI thread sets it
 * and blurs the surrounding view into the background. destroy releases the loaded native ad.
 */
package com.jalreza.fullscreen.mediationadapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreza.common.Base64;
import com.jalreza.common.Log;
import com.jalreza.common.ResizeTextView;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class MoPub extends AdapterBase {

    // Sets the amount to blur the image. 25f is the max radius and produces
    // the strongest blur.
    private static final float BLUR_RADIUS = 25f;
    // Sets the scale of the blur. Min: 0.01f Max: 1f
    private static final float BITMAP_SCALE = 1f;

    /**
     * ScriptIntrinsicBlur requires API 17 (JELLY_BEAN_MR1). The blur branch of the image callback
     * is taken only when this is true; otherwise the background stays dark gray.
     */
    private static boolean IS_BLUR_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Static, so it is shared by every instance. Set when SDK initialization finishes, then read
     * again by the consent dialog callback.
     */
    private static PersonalInfoManager mPersonalInfoManager;

    /**
     * In seconds. getBytesByUrl multiplies it by 1000, giving 60000 ms each for the connect and
     * read timeouts.
     */
    private static final int IMAGETIMEOUT = 60;

    private LinearLayout layout = null;
    private MoPubNative moPubNative = null;
    private StaticNativeAd staticNativeAd = null;

    private Activity activity = null;

    private String adUnitId = null;

    private Button clickButton = null;

    private ImageView topImage = null;
    private TextView title = null;
    private TextView description = null;
    private View sv = null;
    /**
     * Parsed from the adsizeH and adsizeW parameters. fetch fails when the width is under 270 or
     * the height under 430, so 320x480 passes but 260x480 or 320x400 fails.
     */
    private int adsizeH = 0;
    private int adsizeW = 0;

    public MoPub(Map<String, String> params) {

        super(params);
    }

    /**
     * Does nothing until onNativeLoad has stored a native ad.
     */
    @Override
    public void destroy() {
        if (staticNativeAd != null) {
            staticNativeAd.destroy();
        }
    }

    /**
     * Captures the view's current drawing with getScreenshot, then blurs it. It reaches the API 17
     * blur path, so callers check IS_BLUR_SUPPORTED first, as the image callback does.
     */
    public static Bitmap blur(View v) {
        return blur(v.getContext(), getScreenshot(v));
    }

    /**
     * Scales the image by BITMAP_SCALE: 1f keeps a 1080x1920 capture at 1080x1920, while 0.5f
     * would give 540x960. It copies the scaled bitmap as the output. It then runs RenderScript's
     * intrinsic blur at radius 25 from an input allocation into an output allocation and copies
     * the result back into the output bitmap. Element.U8_4 is four 8-bit channels, matching
     * ARGB_8888 bitmaps.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blur(Context ctx, Bitmap image) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(ctx);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        return outputBitmap;
    }

    /**
     * Allocates an ARGB_8888 bitmap the view's size and draws the view into it. A view not yet
     * laid out has width or height 0, and createBitmap rejects that with an exception.
     */
    private static Bitmap getScreenshot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    public void fetch(final Activity activity) {

        com.jalreza.common.Log.d("Start Mediation Adapter For MoPub Fullscreen.");
        adUnitId = getParameters().get("adUnitId");
        // The check after the class probe repeats this test and returns. AdapterBase forwards only
        // the first failure to the listener.
        if (adUnitId == null || adUnitId.equals("")) {
            onFailed();
        }
        try {
            // Probes that MoPub's volley classes are on the classpath. If they are not,
            // ClassNotFoundException reaches the catch below, which logs a hint to check the MoPub
            // documentation and fails.
            Class.forName("com.mopub.volley.NetworkResponse");
            // Devices below API 15 (ICE_CREAM_SANDWICH_MR1) fail at once, before any SDK call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                // ICS以上であれば広告を取得を継続する
                com.jalreza.common.Log.d("MoPub supports Android 4.1 or higher");
                onFailed();
                return;
            }
            adUnitId = getParameters().get("adUnitId");
            if (adUnitId == null || adUnitId.equals("")) {
                onFailed();
                return;
            }
            // Integer.parseInt throws NumberFormatException when a size parameter is missing or
            // not a whole number. The generic Exception catch below turns that into onFailed.
            adsizeH = Integer.parseInt(getParameters().get("adsizeH"));
            adsizeW = Integer.parseInt(getParameters().get("adsizeW"));
            if (adsizeW < 270 || adsizeH < 430) {

                com.jalreza.common.Log.d("It is too small screen size");
                onFailed();
                return;
            }
            // Kept in a field because the initialization callback builds MoPubNative from it after
            // fetch has returned. The image thread also uses it to get back onto the UI thread.
            this.activity = activity;
            /** このアプリケーションの初期化を行う **/
            if (!com.mopub.common.MoPub.isSdkInitialized()) {

                SdkConfiguration sdkConfiguration =
                        new SdkConfiguration.Builder(adUnitId).build();
                com.mopub.common.MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                    /**
                     * SDK初期化完了
                     */
                    @Override
                    public void onInitializationFinished() {
                        Log.i("MoPub SDK initialized.");
                        /**
                         * GDPR関連パラメータ設定の準備
                         */
                        mPersonalInfoManager = com.mopub.common.MoPub.getPersonalInformationManager();

                        try {
                            // Consent handling runs only when GDPR applies. The dialog loads
                            // asynchronously and is shown from onConsentDialogLoaded, and the ad
                            // request below does not wait for either.
                            if (mPersonalInfoManager != null && mPersonalInfoManager.gdprApplies()) {

                                // UMPダイアログ表示確認
                                mPersonalInfoManager.shouldShowConsentDialog();

                                // UMPダイアログを準備
                                ConsentDialogListener consentDialogListener = new ConsentDialogListener() {
                                    /**
                                     * UMPダイアログの準備完了
                                     */
                                    @Override
                                    public void onConsentDialogLoaded() {
                                        // Use that PersonalInfoManager object to show the consent dialog
                                        if (mPersonalInfoManager != null) {
                                            mPersonalInfoManager.showConsentDialog();
                                        }
                                    }

                                    /**
                                     * UMP準備エラー発生
                                     * @param errorCode
                                     */
                                    @Override
                                    public void onConsentDialogLoadFailed(MoPubErrorCode errorCode) {
                                        // The ad request below goes out regardless, so its own
                                        // outcome is what reaches the listener.
                                        MoPubLog.i("Consent dialog failed to load.");
                                    }
                                };

                                // UMPダイアログを準備
                                mPersonalInfoManager.loadConsentDialog(consentDialogListener);
                            }
                        } catch (Throwable e) {
                            // Any throwable from the consent calls fails the fetch and skips the
                            // ad request, so no MoPubNative is built on this path.
                            com.jalreza.common.Log.e(e);
                            onFailed();
                            return;
                        }
                        // Nativeオブジェクトの生成
                        moPubNative = new MoPubNative(MoPub.this.activity, adUnitId, moPubNativeNetworkListener);
                        // レンダラ生成
                        ViewBinder viewBinder = new ViewBinder.Builder(0).build();
                        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                        moPubNative.registerAdRenderer(adRenderer);
                        // 広告リクエスト
                        moPubNative.makeRequest();
                    }
                });
            } else {
                // Nativeオブジェクトの生成
                moPubNative = new MoPubNative(activity, adUnitId, moPubNativeNetworkListener);
                // レンダラ生成
                ViewBinder viewBinder = new ViewBinder.Builder(0).build();
                MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                moPubNative.registerAdRenderer(adRenderer);
                // 広告リクエスト
                moPubNative.makeRequest();
            }

            // LinearLayout生成して返す。
            layout = new LinearLayout(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Rows share a weight sum of 10: image 3, title 2.5, description 2.5 and button 2. On
            // a 1000-pixel-tall layout they get about 300, 250, 250 and 200 pixels.
            layout.setWeightSum(10f);

            // 背景画像を初期化
            layout.setBackgroundColor(Color.DKGRAY);
            LinearLayout imageLayout = new LinearLayout(activity);
            // A height of 0 with a weight lets the weight alone decide the row height. The same
            // pattern is used for every row below.
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            imageLayoutParams.weight = 3f;
            imageLayout.setLayoutParams(imageLayoutParams);
            topImage = new ImageView(activity);
            topImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            topImage.setScaleType(ImageView.ScaleType.FIT_XY);
            imageLayout.addView(topImage);
            layout.addView(imageLayout);

            LinearLayout titleLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            titleLayout.setLayoutParams(titleLayoutParams);
            titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            titleLayoutParams.weight = 2.5f;
            // Padding is in raw pixels: 60 on the left, top and right, and none at the bottom.
            titleLayout.setPadding(60, 60, 60, 0);

            title = new ResizeTextView(activity);
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            title.setTextSize(28);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.WHITE);
            // Alpha 0 makes these backgrounds fully transparent, so the layout's own background
            // shows through.
            titleLayout.setBackgroundColor(Color.argb(0, 255, 0, 0));
            title.setBackgroundColor(Color.argb(0, 255, 0, 0));
            // Lets a title that overflows its row be scrolled. The description gets the same
            // below.
            title.setMovementMethod(ScrollingMovementMethod.getInstance());
            titleLayout.addView(title);
            layout.addView(titleLayout);

            LinearLayout descriptionLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            descriptionLayout.setLayoutParams(descriptionLayoutParams);
            descriptionLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            descriptionLayoutParams.weight = 2.5f;
            descriptionLayout.setPadding(40, 40, 40, 0);

            description = new ResizeTextView(activity);
            description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            description.setTextSize(18);
            description.setTextColor(Color.WHITE);
            description.setGravity(Gravity.CENTER);
            descriptionLayout.addView(description);
            description.setMovementMethod(ScrollingMovementMethod.getInstance());
            layout.addView(descriptionLayout);

            LinearLayout buttonLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            buttonLayout.setLayoutParams(buttonLayoutParams);
            buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            buttonLayoutParams.weight = 2;
            buttonLayout.setGravity(Gravity.CENTER);
            clickButton = new Button(activity);
            clickButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            clickButton.setTextSize(18);
            clickButton.setGravity(Gravity.CENTER);
            // Hidden until onNativeLoad gives it a call-to-action label and a click handler.
            clickButton.setVisibility(View.INVISIBLE);
            buttonLayout.addView(clickButton);
            layout.addView(buttonLayout);

            // The whole ad stays invisible until onNativeLoad has an ad to show.
            layout.setVisibility(View.INVISIBLE);
        } catch (NoClassDefFoundError ex) {
            com.jalreza.common.Log.e("NoClassDefFoundError for MoPub");
            onFailed();
        } catch (ClassNotFoundException ex) {
            com.jalreza.common.Log.e("Please check the document for MoPub");
            onFailed();
        } catch (Exception ex) {
            com.jalreza.common.Log.d(ex.toString());
            onFailed();
        }
    }

    @Override
    public ViewGroup getAdView() {

        // Null if fetch returned before building the layout, for example on a missing adUnitId or
        // a too-small size.
        return layout;
    }

    // 広告受信処理
    MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {

        /**
         * 広告取得成功時に呼び出しを受け取ります
         * @param nativeAd - 広告のオブジェクト
         */
        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            // The cast matches the static renderer registered in fetch. An ad of another type
            // would throw ClassCastException here.
            staticNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
            layout.setVisibility(View.VISIBLE);
            // Title and body text are both required. An ad missing either one, null or empty, is
            // reported as failed and no impression is recorded.
            if (staticNativeAd.getTitle() == null || staticNativeAd.getTitle().equals("")) {
                onFailed();
                return;
            }
            if (staticNativeAd.getText() == null || staticNativeAd.getText().equals("")) {
                onFailed();
                return;
            }

            title.setText(staticNativeAd.getTitle());
            description.setText(staticNativeAd.getText());
            String callToAction = staticNativeAd.getCallToAction();
            // Falls back to the label TAP when the ad gives no call-to-action.
            if (callToAction == null || callToAction.equals("")) {
                callToAction = "TAP";
            }
            clickButton.setText(callToAction);
            clickButton.setVisibility(View.VISIBLE);
            clickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    staticNativeAd.handleClick(null);
                }
            });
            // The catch only covers starting the thread. Failures inside run() are not caught here.
            try {
                // 背景画像のURL描画
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread because getBytesByUrl does blocking network I/O.
                        // Only the view updates are posted back through runOnUiThread.
                        byte[] imageBytes = null;
                        // A missing or empty main image URL falls back to the icon.
                        if (staticNativeAd.getMainImageUrl() != null && !staticNativeAd.getMainImageUrl().equals("")) {
                            imageBytes = getBytesByUrl(staticNativeAd.getMainImageUrl());
                        } else {
                            imageBytes = getBytesByUrl(staticNativeAd.getIconImageUrl());
                        }
                        // getBytesByUrl returns null on any error; the background then stays gray.
                        if (imageBytes == null) {
                            return;
                        }
                        // decodeByteArray returns null for bytes that are not a decodable image.
                        // The UI step then sets a null bitmap on topImage.
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topImage.setImageBitmap(bitmap);
                                if (MoPub.IS_BLUR_SUPPORTED) {

                                    // Makes the layout transparent, then walks two levels up the
                                    // view tree and blurs a screenshot of the grandparent. If
                                    // either level is not attached yet, it restores dark gray and
                                    // stops.
                                    layout.setBackgroundColor(Color.argb(0, 255, 0, 0));
                                    View rootView = (View) layout.getParent();
                                    if (rootView == null) {

                                        // ビューが未設定のため、既定の色を設定
                                        layout.setBackgroundColor(Color.DKGRAY);
                                        return;
                                    }
                                    View window = (View) rootView.getParent();
                                    if (window == null) {

                                        // ビューが未設定のため、既定の色を設定
                                        layout.setBackgroundColor(Color.DKGRAY);
                                        return;
                                    }
                                    Bitmap blurredBitmap = blur(window);
                                    BitmapDrawable background = new BitmapDrawable(blurredBitmap);
                                    // SRC_OVER with alpha 200 of 255 lays roughly 78 percent black
                                    // over the blurred image.
                                    background.setColorFilter(Color.argb(200, 0, 0, 0), PorterDuff.Mode.SRC_OVER);
                                    layout.setBackgroundDrawable(background);
                                } else {

                                    layout.setBackgroundColor(Color.DKGRAY);
                                }
                            }
                        });
                    }
                }).start();

            } catch (Exception ex) {
                com.jalreza.common.Log.e(ex);
                onFailed();
                return;
            }
            // The impression is recorded and onReceived reported as soon as the thread starts,
            // without waiting for the image.
            staticNativeAd.recordImpression(null);

            onReceived();
        }

        /**
         * 広告取得失敗時に呼び出しを受け取ります
         * @param errorCode - エラーの詳細
         */
        @Override
        public void onNativeFail(NativeErrorCode errorCode) {

            // Every load error, whatever its code, fails the fetch.
            onFailed();
        }
    };

    /**
     * Reads a whole resource into memory. Data URIs are decoded locally by getInputStream; any
     * other URL is fetched through a Firebase Performance–instrumented URLConnection with
     * 60-second connect and read timeouts. Returns the bytes, or null after logging when the URL
     * is null or malformed, the download fails or any other exception occurs. Both streams are
     * closed in finally, and close errors are ignored.
     */
    public static byte[] getBytesByUrl(String url) {

        InputStream imageStream = null;
        ByteArrayOutputStream result = null;
        URLConnection connection = null;
        byte[] imageBytes = null;
        try {
            URI imageUri = new URI(url);
            if (imageUri.getScheme() != null && imageUri.getScheme().equals("data")) {

                imageStream = getInputStream(url);
            } else {

                URL imageURL = new URL(url);
                // コネクションを開く
                connection = (URLConnection) FirebasePerfUrlConnection.instrument(imageURL.openConnection());

                connection.setConnectTimeout(IMAGETIMEOUT * 1000);
                connection.setReadTimeout(IMAGETIMEOUT * 1000);
                // コネクションの接続
                imageStream = connection.getInputStream();
            }
            // 書き込み
            result = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read returns -1 at end of stream; the <= 0 test
            // also stops on a zero-byte read. A 2500-byte image might arrive as reads of 1024,
            // 1024 and 452, then -1.
            byte[] data = new byte[1024];
            while (true) {
                int size = imageStream.read(data);
                if (size <= 0) {
                    break;
                }
                result.write(data, 0, size);
            }
            imageBytes = result.toByteArray();
        } catch (IOException ex) {
            com.jalreza.common.Log.e(ex);
        } catch (URISyntaxException ex) {
            com.jalreza.common.Log.e(ex);
        } catch (Exception ex) {
            com.jalreza.common.Log.e(ex);
        } finally {
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
                if (result != null) {
                    result.close();
                }
            } catch (Exception ex) {
            }
        }

        return imageBytes;
    }

    /**
     * Turns a data URI into a stream. The raw scheme-specific part is split at its first comma
     * into a media-type header and a payload. If any header entry starts with base64, the payload
     * is decoded with Base64; otherwise its characters become bytes in the platform default
     * charset, with percent escapes left as they are. Non-data URLs return null, as does any parse
     * error after logging.
     */
    public static InputStream getInputStream(String url) throws IOException {

        try {
            URI imageUri = new URI(url);
            if (imageUri.getScheme() != null && imageUri.getScheme().equals("data")) {
                String ssp = imageUri.getRawSchemeSpecificPart();
                // A missing comma makes indexOf return -1, so substring throws and the catch
                // returns null. For data:text/plain;charset=utf-8,hi the header is
                // text/plain;charset=utf-8 and the payload is hi.
                int commaPos = ssp.indexOf(",");
                String mediaType = ssp.substring(0, commaPos);
                String data = ssp.substring(commaPos + 1);
                String[] props = mediaType.split(";");
                String mime = props[0];
                String charset = null;
                boolean base64 = false;
                for (final String prop : props) {
                    if (prop.startsWith("charset=")) {
                        // substring(8) drops the 8-character prefix charset=, leaving utf-8 in the
                        // example above.
                        charset = prop.substring(8);
                    }
                    if (prop.startsWith("base64")) {
                        base64 = true;
                    }
                }
                if (base64) {
                    byte[] bytes = Base64.decode(data);
                    return new ByteArrayInputStream(bytes);
                } else {
                    return new ByteArrayInputStream(data.getBytes());
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            com.jalreza.common.Log.e(ex);
            return null;
        }
    }
}

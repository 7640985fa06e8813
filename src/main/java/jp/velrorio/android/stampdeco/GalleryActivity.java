/*
 * Shows the photos recorded in the app's database as a four-column grid of thumbnails, with
 * tap-to-view and per-photo delete. Loading is started through GalleryPermissions: onCreate, a
 * confirmed delete and a successful multi-pick each ask for read permission instead of redrawing
 * directly. refreshGallery reloads the static photoPaths list from the database and rebuilds the
 * grid. The thumbnail and delete buttons carry their index into that list as a tag, so the tags
 * stay valid only until the next refresh. The back key asks for confirmation before returning to
 * TopActivity.
 */
package jp.velrorio.android.stampdeco;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampLabel;
import jp.velrorio.android.stampdeco.util.StampUtils;

import permissions.dispatcher.PermissionRequest;

public class GalleryActivity extends StampBaseActivity {

    /**
     * Set by initImageLoader, and used without a null check for every thumbnail in refreshGallery,
     * so initImageLoader has to succeed before the grid is drawn.
     */
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private LayoutInflater inflater;
    private TextView countView;
    private Button pickButton;

    /**
     * Static, so it is shared by all instances of this activity. refreshGallery replaces the whole
     * list each time, and button tags are indexes into it.
     */
    private static ArrayList<String> photoPaths = new ArrayList<String>();



    /**
     * Sends the index of the tapped photo along with the whole path list and its size. With 6
     * photos, tapping the sixth sends index 5 and size 6.
     */
    View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = Integer.parseInt(view.getTag().toString());

            Intent intent = new Intent(GalleryActivity.this, StampDetailGalleryActivity.class);
            intent.putExtra("photo_path", photoPaths.get(index));
            intent.putExtra("show_stamp_number", index);
            intent.putExtra("gallery_size", photoPaths.size());
            intent.putExtra("path_list", photoPaths);
            startActivity(intent);
        }
    };

    /*
     * 削除ボタンをタップ後確認をとる
     * */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The index comes from the delete button's tag. It is read when the dialog opens, and
            // photoPaths is looked up again when delete is confirmed.
            final int position = Integer.parseInt(view.getTag().toString());

            // 動的にダイアローグを生成
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    GalleryActivity.this);

            alertDialogBuilder.setMessage(getString(R.string.lbl_delete_item_conformation));
            // The positive button only closes the dialog. Deleting is wired to the negative
            // button.
            alertDialogBuilder.setPositiveButton(getString(R.string.lbl_leave),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                        }
                    });


            // 「削除する」
            alertDialogBuilder.setNegativeButton(getString(R.string.lbl_do_delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String[] paths = {photoPaths.get(position)};
                            // The last argument, 0, goes to updateGallery with this path. The
                            // read-permission request that follows leads back to a reload through
                            // the dispatcher's callback.
                            StampUtils.updateGallery(getApplicationContext(), paths, 0);

                            GalleryPermissions.requestReadStorage(GalleryActivity.this);
                        }
                    });
            alertDialogBuilder.show();
        }
    };


    /*
    * 写真ギャラリーに新しい画像を追加するボタン
    *
    * */
    View.OnClickListener multiPickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent multiPickIntent = new Intent("Intent.ACTION_MULTIPLE_PICK");

            // Request code 100 is the case onActivityResult checks for.
            startActivityForResult(multiPickIntent, 100);

        }
    };

    /**
     * Sets up the shared ImageLoader singleton with a disk cache under external storage, exact
     * scaling to the view size, RGB_565 bitmaps and a weak-reference memory cache. If any step
     * throws, the exception is caught with nothing logged, and imageLoader stays unset when the
     * failure happens before the getInstance call.
     */
    void initImageLoader(){
        // UniversalImageLoaderを設定をする
        try{
            // キャッシュディレクトリ設定
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";

            // デレクトリを作成（作成済みのばあいは何もおきない
            File dir = new File(path);
            // The boolean result is ignored. The directory may already exist, and
            // getOwnCacheDirectory is then asked for the same path.
            dir.mkdirs();

            File cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(getBaseContext(),path);



            // 設定を行う
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
            optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            com.nostra13.universalimageloader.core.DisplayImageOptions displayImageOptions=optionsBuilder.build();

            com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder= new  com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getBaseContext());
            configBuilder.defaultDisplayImageOptions(displayImageOptions);
            configBuilder.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir));
            configBuilder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache());
            com.nostra13.universalimageloader.core.ImageLoaderConfiguration loaderConfig = configBuilder.build();

            imageLoader= com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            imageLoader.init(loaderConfig);

        }catch (Exception e){

        }

    }


    void showDeleteSuccess(){
        Toast.makeText(this, getString(R.string.lbl_delete_item_success), Toast.LENGTH_LONG).show();
    }

    void showDeleteFailure(){
        Toast.makeText(this, getString(R.string.lbl_delete_item_failure), Toast.LENGTH_LONG).show();
    }


    /**
     * Rebuilds the grid from scratch: it reloads the paths, updates the count and the empty guide,
     * clears the container and adds rows of thumbnails.
     */
    protected void refreshGallery(){


        photoPaths = loadPhotoPaths(this);



        if (photoPaths != null) {

            LinearLayout emptyListGuide=(LinearLayout)this.findViewById(R.id.empty_list_guide);
                // 写真がないときはその旨表示
            if(photoPaths.size()>0){

                // The count text is only set when there is at least one photo. With zero photos,
                // the guide is shown and the earlier count text is left as it was.
                countView.setText("全 "+photoPaths.size()+" 件");
                emptyListGuide.setVisibility(View.GONE);
            }else{

                emptyListGuide.setVisibility(View.VISIBLE);

            }

            final LinearLayout gridContainer = (LinearLayout) findViewById(R.id.result_list);
            gridContainer.removeAllViews();

            final int ITEM_PER_ROW = 4;


            LinearLayout rowLayout = null;

            for (int i = 0; i < photoPaths.size(); i++) {

                // A new row starts at every index that is a multiple of 4. A divider goes before
                // each row except the first, and a row is added once it holds 4 items or its last
                // photo. With 10 photos this gives rows 0–3, 4–7 and 8–9, with dividers before
                // indexes 4 and 8.
                if (i % ITEM_PER_ROW == 0) {
                    rowLayout = new LinearLayout(this);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, StampUtils.dpToPx(this, 10), 0, StampUtils.dpToPx(this, 10));
                    rowLayout.setLayoutParams(params);
                }

                if (i >= ITEM_PER_ROW && i % ITEM_PER_ROW == 0) {
                    gridContainer.addView(inflater.inflate(R.layout.gallery_thumb_devider, null));
                }

                final View thumbItem = inflater.inflate(R.layout.gallery_thumb, null);
                final ImageButton thumb = (ImageButton) thumbItem.findViewById(R.id.gallery_thumb);
                thumb.setTag(i);
                thumb.setOnClickListener(detailClickListener);

                // 読み込み開始時は選択イメージを表示する
                imageLoader.displayImage("file://"+photoPaths.get(i),thumb,new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        thumb.setImageResource(R.drawable.i_select_photo_on);
                        super.onLoadingStarted(imageUri,view);
                    }
                });

                final Button deleteButton = (Button) thumbItem.findViewById(R.id.btn_delete_photo);
                deleteButton.setTag(i);
                deleteButton.setOnClickListener(deleteClickListener);

                rowLayout.addView(thumbItem);

                if (i % ITEM_PER_ROW == (ITEM_PER_ROW - 1) || photoPaths.size() == i + 1) {
                    gridContainer.addView(rowLayout);
                }
            }
        }
    }






    /**
     * Never returns null. The database is opened, all gallery items are read, and the database is
     * closed before the paths are copied. Items with a null path are skipped. If any step throws,
     * the database is closed again and the list collected so far is returned.
     */
    public ArrayList<String> loadPhotoPaths(Context ctx) {
        // データベースからギャラリーの写真パスを取得
        ArrayList<String> resultList= new ArrayList<String>();



        StampDatabase db = new StampDatabase(ctx);
        try {
            db.open();

            ArrayList<StampLabel> galleryItems=db.getGalleryItems();
            db.close();

            if(galleryItems != null){
                if (galleryItems.size()>0){
                    for(StampLabel item:galleryItems){
                        if(item.getPath()!=null){
                            resultList.add(item.getPath());
                        }
                    }
                }
            }

        } catch (Exception e) {
            db.close();
        }

        return resultList;
    }








    @Override
    protected boolean hasNavigation() {
        return true;
    }

    @Override
    protected boolean hasHomeButton() {
        return false;
    }

    @Override
    protected boolean usesCustomTitle() {
        return true;
    }

    @Override
    protected boolean hasMenuButton() {
        return false;
    }

    @Override
    protected int getTitleResId() {
        return R.string.lbl_stamp_photos;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_gallery;
    }

    @Override
    protected int getSelectedTab() {
        return 6;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        countView = (TextView) this.findViewById(R.id.result_count);
        pickButton = (Button) this.findViewById(R.id.multi_pick);
        pickButton.setOnClickListener(multiPickClickListener);


        // Write permission is requested before read. Read is the request that the delete and pick
        // paths reuse to bring the gallery up to date.
        GalleryPermissions.requestWriteStorage(this);
        GalleryPermissions.requestReadStorage(this);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // Only a successful pick (RESULT_OK) leads to the read-permission request. A
                // cancelled pick changes nothing.
                if (resultCode == Activity.RESULT_OK) {
                    GalleryPermissions.requestReadStorage(this);

                }
                break;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }


    @Override
    public void onResume(){
        super.onResume();
    }


    /**
     * Only shows a toast. The PermissionRequest it receives is neither continued nor cancelled
     * here.
     */
    void showRationale(PermissionRequest request) {
        Toast.makeText(this, getString(R.string.storage_permission_rationale), Toast.LENGTH_LONG).show();
    }


    /**
     * requestPermissions()の結果を処理する
     *
     * @param requestCode  パーミッションリクエスト時に指定した値
     * @param permissions  リクエストしたパーミッションの一覧
     * @param grantResults パーミッションに対する許諾の結果の一覧
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands requestCode and grantResults to GalleryPermissions, which decides which of this
        // activity's methods to call based on the result.
        GalleryPermissions.handlePermissionResult(this, requestCode, grantResults);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key by returning true, so the activity only leaves if the user
        // confirms. Every other key returns false without going to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // 動的にダイアローグを生成
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    GalleryActivity.this);

            alertDialogBuilder.setMessage(getString(R.string.lbl_notify_leave));

            alertDialogBuilder.setPositiveButton(getString(R.string.lbl_leave),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // TopActivity is always started. This activity is finished only when
                            // it was neither launched nor picked from another app, so it stays in
                            // the task for the other app to return to.
                            Intent startIntent = new Intent(GalleryActivity.this, TopActivity.class);
                            startActivity(startIntent);


                            // 起動元が他アプリであるか
                            if (isStartedFromOtherApp() || isPickedFromOtherApp()) {
                                // 起動元がほかアプリであるときはタスクから消さない
                            } else {
                                finish();
                            }
                        }
                    });


            alertDialogBuilder.setNegativeButton(getString(R.string.lbl_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                        }
                    });
            alertDialogBuilder.show();

            return true;
        }
        return false;
    }

}

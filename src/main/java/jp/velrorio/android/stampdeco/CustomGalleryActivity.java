package jp.velrorio.android.stampdeco;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import jp.velrorio.android.stampdeco.adapter.StampGridAdapter;
import jp.velrorio.android.stampdeco.adapter.StampItem;
import jp.velrorio.android.stampdeco.util.StampUtils;

public class CustomGalleryActivity extends AppCompatActivity implements OnScrollListener
{

	private String			   action;

	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;								// Imageloader
	private ImageView		   emptyView;								// Empty view

	private GridView		   gridView;
	private StampGridAdapter	adapter;

	private Handler			   handler;

	private Button			   confirmButton, cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.grid_gallery_stamp);

		// A missing action only schedules finish(); onCreate still runs to the end, so the
		// permission request and initViews below execute for that instance too.
		action = getIntent().getAction();
		if (action == null)
		{
			finish();
		}

		// The loader's own request follows once this one is granted: a request made while another
		// is pending is dropped.
		CustomGalleryPermissions.requestWriteStorage(this);

		initViews();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CustomGalleryPermissions.handlePermissionResult(this, requestCode, grantResults);
	}

	OnClickListener buttonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final int id = v.getId();
			if (id == R.id.btn_confirm)
			{
				// Confirm goes through the permissions dispatcher, which calls returnResult once the
				// storage permissions are granted.
				CustomGalleryPermissions.requestReadStorage(CustomGalleryActivity.this);
			}
			else
			{
				finish();
			}
		}
	};

	private void initViews()
	{
		handler = new Handler();

		gridView = (GridView) findViewById(R.id.gridGallery);
		// The loader is the shared instance, which initImageLoader configures once permission is
		// granted, possibly after this adapter is built.
		adapter = new StampGridAdapter(this, com.nostra13.universalimageloader.core.ImageLoader.getInstance());

		// Created but not attached; the activity itself is the scroll listener.
		new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, true, true);
		gridView.setOnScrollListener(this);

		final View scrollbar = findViewById(R.id.scrollbar);
		scrollbar.setVisibility(View.VISIBLE);

		gridView.setOnItemClickListener(itemClickListener);
		adapter.setCheckMode(true);
		gridView.setAdapter(adapter);

		emptyView = (ImageView) findViewById(R.id.emptyView);

		confirmButton = (Button) findViewById(R.id.btn_confirm);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		confirmButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);

		// Load the images on the UI thread through the handler.
		new Thread()
		{
			@Override
			public void run()
			{
				// The thread gets its own Looper, but the Handler was created on the UI thread, so
				// the posted work runs on the UI thread, not here. Its loop is quit once the load
				// is done, which ends this thread.
				Looper.prepare();
				final Looper looper = Looper.myLooper();

				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						// loadImages queries the media store on the UI thread; a large library
						// delays the first frame of the grid.
						adapter.replaceItems(loadImages());
						updateEmptyView();
						looper.quit();
					}
				});

				Looper.loop();
			};
		}.start();
	}

	/**
	 * Call only after the adapter contents change; the empty view is not tied to the grid and does
	 * not update by itself.
	 */
	private void updateEmptyView()
	{
		if (adapter.isEmpty())
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Load images.
	 * 
	 * @return the images found, newest first
	 */
	private ArrayList<StampItem> loadImages()
	{
		ArrayList<StampItem> imgList = new ArrayList<StampItem>();

		try
		{
			// Set up an array of the data and ID columns we want
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			// Create the cursor pointing to the SDCard
			Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, // Which columns to
																							// return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					MediaStore.Images.Media._ID); // Order-by clause (ascending by ID)

			// A null or empty cursor yields an empty list, which makes updateEmptyView show the
			// empty view.
			if (cursor != null && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					// Get the data (path) of the image
					StampItem img = new StampItem();
					img.path = cursor.getString(cursor.getColumnIndex(proj[0]));
					imgList.add(img);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The query sorts by ascending _ID, so reversing puts the highest IDs first, e.g. IDs
		// 3,7,9 come out as 9,7,3.
		Collections.reverse(imgList);

		return imgList;
	}

	void initImageLoader()
	{
		try
		{
			// The cache lives in a hidden folder at the root of external storage, so it needs the
			// storage permissions requested in onCreate.
			String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";

			new File(CACHE_DIR).mkdirs();

			File cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(getBaseContext(), CACHE_DIR);

			com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
			optionsBuilder.cacheOnDisk(true);
			optionsBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
			optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);

			com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions = optionsBuilder.build();

			com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getBaseContext());
			configBuilder.defaultDisplayImageOptions(defaultOptions);
			configBuilder.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir));
			configBuilder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache());

			com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = configBuilder.build();

			imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
			imageLoader.init(config);
		}
		catch (Exception e)
		{
		}
	}

	void showRationale(final permissions.dispatcher.PermissionRequest request)
	{
		Toast.makeText(this, getString(R.string.permission_rationale), Toast.LENGTH_LONG).show();
	}

	void showPermissionDenied()
	{
		Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
	}

	void showNeverAskAgain()
	{
		Toast.makeText(this, getString(R.string.never_ask_again), Toast.LENGTH_LONG).show();
	}

	void onPermissionGranted()
	{
		CustomGalleryPermissions.requestExternalStorage(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void finish()
	{
		super.finish();
		// Zero animations make every finish, including cancel and returnResult, close without a
		// transition.
		overridePendingTransition(0, 0);
	}

	OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			adapter.toggleSelection(v, position);
		}
	};

	void returnResult()
	{
		final ArrayList<StampItem> selected = adapter.getSelectedItems();

		String[] paths = new String[selected.size()];
		for (int i = 0; i < paths.length; i++)
		{
			paths[i] = selected.get(i).path;

		}
		// Each selected item's path comes from the DATA column; an empty selection
		// passes an empty array.
		StampUtils.updateGallery(getApplicationContext(), paths, 1);

		setResult(Activity.RESULT_OK);
		finish();
	}

}

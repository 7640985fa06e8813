/*
 * Shows the subcategories of one top-level category as rows of wrapped buttons, and opens detail
 * or search screens from them. onCreate reads the category id and name from the launching intent
 * and starts LoadCategoriesTask. That task's background step, parseCategories, fetches the
 * category tree and parses it into subCategoryNames and subCategories. Back on the UI thread,
 * populateCategoryViews builds one header and one RelativeLayout per subcategory, and
 * onWindowFocusChanged positions the buttons inside each layout. Button tags carry the map keys
 * that the click listeners use to build the intent for CategoryDetailActivity.
 */
package jp.velrorio.android.stampdeco;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampBrand;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class CategoryListActivity extends StampBaseActivity {

	private LayoutInflater layoutInflater;
	private String categoryId;
	private String categoryName;
	private StampCount response;
	/**
	 * Maps each second-level id to its name, in document order; replaced at the start of each
	 * parse.
	 */
	private LinkedHashMap<String, String> subCategoryNames = new LinkedHashMap<String, String>();
	/**
	 * Holds the third-level id/name pairs of the ca3 block being parsed; it is handed to
	 * subCategories when the block closes and then replaced.
	 */
	private LinkedHashMap<String, String> itemNames = new LinkedHashMap<String, String>();
	/**
	 * Maps each second-level id to its ordered map of third-level ids and names; its iteration
	 * order sets the on-screen order and the layout ids 101, 201, and so on.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, String>> subCategories = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	/**
	 * Initial length of the per-block id and name arrays, and the step by which they grow.
	 */
	private int maxItems = 20;
	private Button allButton;

	// onClickListener
	OnClickListener searchClickListener = new OnClickListener() {
		// Opens the search screen for the whole top-level category.
		public void onClick(View v) {
			Intent intent = new Intent(CategoryListActivity.this, SearchResultActivity.class);
			intent.putExtra("sz_category", categoryId);
			startActivity(intent);
		}
	};

	/**
	 * Handles the leading button of a subcategory, whose tag is the bare second-level key.
	 */
	OnClickListener subCategoryClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(CategoryListActivity.this, CategoryDetailActivity.class);
			final String tag = v.getTag()
					.toString();
			final String[] tags = tag.split("_", 0);

			// The list starts with the whole subcategory (its name plus the same suffix as the
			// button), then each third-level entry in map order, so the detail screen gets the
			// same choices shown here.
			List<StampBrand> entityList = new ArrayList<StampBrand>();
			StampBrand entity = new StampBrand();
			entity.setId(v.getTag()
					.toString());
			entity.setName(subCategoryNames.get(v.getTag()
					.toString()) + " \u5168\u3066");
			entityList.add(entity);

			Iterator<Map.Entry<String, String>> it = subCategories.get(v.getTag()
					.toString())
					.entrySet()
					.iterator();
			Entry<String, String> sub;
			while (it.hasNext()) {
				sub = it.next();
				StampBrand brand = new StampBrand();
				brand.setId(sub.getKey());
				brand.setName(sub.getValue());
				entityList.add(brand);
			}

			intent.putExtra("sz_category", categoryId);
			intent.putExtra("ca2_name", subCategoryNames.get(tags[0]));
			intent.putExtra("ca2_id", v.getTag()
					.toString());
			intent.putExtra("recommend_entity_list", (Serializable) entityList);
			startActivity(intent);
		}
	};

	/**
	 * Handles a third-level button, whose tag is "ca2key_ca3key": tag "12_345" gives tags[0] "12"
	 * for the map lookups and tags[1] "345" for ca3_id.
	 */
	OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(CategoryListActivity.this, CategoryDetailActivity.class);
			final String tag = v.getTag()
					.toString();
			final String[] tags = tag.split("_", 0);

			// Builds the same list as the subcategory handler, looked up through tags[0].
			List<StampBrand> entityList = new ArrayList<StampBrand>();
			StampBrand entity = new StampBrand();
			entity.setId(tags[0]);
			entity.setName(subCategoryNames.get(tags[0]) + " \u5168\u3066");
			entityList.add(entity);

			Iterator<Map.Entry<String, String>> it = subCategories.get(tags[0])
					.entrySet()
					.iterator();
			Entry<String, String> sub;
			while (it.hasNext()) {
				sub = it.next();
				StampBrand brand = new StampBrand();
				brand.setId(sub.getKey());
				brand.setName(sub.getValue());
				entityList.add(brand);
			}

			intent.putExtra("sz_category", categoryId);
			intent.putExtra("ca2_name", subCategoryNames.get(tags[0]));
			intent.putExtra("ca3_id", tags[1]);
			intent.putExtra("recommend_entity_list", (Serializable) entityList);
			startActivity(intent);
		}
	};

	/**
	 * Both dialogs are shown before the task starts; the progress dialog is dismissed in
	 * onPostExecute.
	 */
	private void loadCategories() {
		showRestartDialog();
		showProgress();
		Uri.Builder builder = new Uri.Builder();
		new LoadCategoriesTask(this).execute(builder);
	}

	/**
	 * Must run after parseCategories has filled the maps; removing the old views first keeps a
	 * repeat call from duplicating rows.
	 */
	protected void populateCategoryViews() {

		final LinearLayout entries = (LinearLayout) findViewById(R.id.category_detail_layout);
		entries.removeAllViews();
		int id = 0;

		Iterator<Map.Entry<String, LinkedHashMap<String, String>>> it = subCategories.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<String, LinkedHashMap<String, String>> sub = it.next();
			final View item = layoutInflater.inflate(R.layout.category_list_item, null);
			id++;
			// id counts from 1, so the n-th subcategory gets header tag n*100 and layout id
			// n*100+1; onWindowFocusChanged finds the layouts by the same formula.
			item.setTag(id * 100);
			TextView itemName = (TextView) item.findViewById(R.id.category_detail_name);
			itemName.setText(subCategoryNames.get(sub.getKey()));
			Typeface customFont = ResourcesCompat.getFont(this, R.font.pop);
			itemName.setTypeface(customFont);

			/**
			 * 各サブカテゴリ内の項目を配置するレイアウト
			 */
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, StampUtils.dpToPx(this, 4), 0, StampUtils.dpToPx(this, 10));

			RelativeLayout layout = new RelativeLayout(this);
			layout.setId((id * 100) + 1);
			layout.setLayoutParams(layoutParams);

			// 最初にサブカテゴリ全体のボタンを挿入する。
			final View global = layoutInflater.inflate(R.layout.category_list_subcategory_item, null);
			// The tag is the second-level key, which is what subCategoryClickListener looks up.
			global.setTag(sub.getKey());
			global.setOnClickListener(subCategoryClickListener);
			TextView globalName = (TextView) global.findViewById(R.id.category_detail_name);
			globalName.setText(subCategoryNames.get(sub.getKey()) + " \u5168\u3066");
			globalName.setTypeface(customFont);
			layout.addView(global);

			Iterator<Map.Entry<String, String>> subit = sub.getValue()
					.entrySet()
					.iterator();
			while (subit.hasNext()) {
				Entry<String, String> subsub = subit.next();
				View subcategory = layoutInflater.inflate(R.layout.category_list_subcategory_item, null);
				// The two keys are joined with an underscore so that itemClickListener can split
				// them apart again.
				subcategory.setTag(sub.getKey() + "_" + subsub.getKey()
						.toString());
				subcategory.setOnClickListener(itemClickListener);

				TextView subcategoryName = (TextView) subcategory.findViewById(R.id.category_detail_name);
				subcategoryName.setText(subsub.getValue());
				subcategoryName.setTypeface(customFont);

				layout.addView(subcategory);
			}
			// The header goes in first, so each button layout sits below its title.
			entries.addView(item);
			entries.addView(layout);
		}
		// Posted so the placement runs from the message queue after these views are attached,
		// without waiting for another focus change.
		entries.post(new Runnable() {
			@Override
			public void run() {
				onWindowFocusChanged(hasWindowFocus());
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before populateCategoryViews, which inflates every row through it.
		layoutInflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));

		Intent intent = getIntent();
		// ca1_id also becomes sz_category in the search and detail intents.
		categoryId = intent.getStringExtra("ca1_id");
		categoryName = intent.getStringExtra("ca1_name");

		setTitleText(categoryName);
		StampUtils.trackEvent(getApplicationContext(), "CATEGORY_LIST", "DISPLAY", "[" + categoryId + ":" + categoryName + "]", null);

		allButton = (Button) findViewById(R.id.category_list_all);
		allButton.setText(categoryName + " \u5168\u3066");
		allButton.setOnClickListener(searchClickListener);

		// Starts the asynchronous fetch; the views are built only when it completes.
		loadCategories();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 各サブカテゴリのボタンを画面幅に合わせて折り返して配置する。
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 画面の幅を取得
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Full display width in pixels, used as the wrap limit; container padding is not
		// subtracted.
		int width = display.getWidth();

		// The widths and heights read here are zero until the views have been laid out once, so
		// the wrapping only takes effect after the first layout pass: populateCategoryViews runs
		// this again once its views are measured, as the window may have gained focus before.
		if (subCategories != null) {
			// RelativeLayoutにボタンを配置する。ボタンの間余白は8dpとする。
			for (int j = 0; j < subCategories.size(); j++) {
				// 項目を配置しているLayoutを検索する。
				RelativeLayout layout = (RelativeLayout) findViewById((100 * (j + 1)) + 1);
				// The task fills the map before the views are built; until then there is nothing
				// to place.
				if (layout == null) {
					// Stops at the first missing layout, so any later subcategories are skipped
					// too.
					break;
				}
				// Gap in pixels between buttons, and from the layout's left and top edges.
				int space = StampUtils.dpToPx(this, 8);
				int topMargin = 0;
				int line = 0;
				int x = 0;
				for (int i = 0; i < layout.getChildCount(); i++) {
					View v = layout.getChildAt(i);
					// Example with width 1080, space 16, and buttons 400 by 100. The first button
					// fits (0+400+16 < 1080), gets left 16, and x becomes 416. The second fits
					// (832 < 1080), gets left 432, and x becomes 832. The third does not fit (1248
					// >= 1080), so line becomes 1, x 0, topMargin 116, and it is placed at left
					// 16, top 132.
					if ((x + v.getWidth() + space) >= width) {
						line++;
						x = 0;
						// The row offset multiplies the current button's height by the row count,
						// so it assumes all buttons share one height.
						topMargin = v.getHeight() * line + space;
					}

					// Fixing the size to the measured width and height keeps repeated runs from
					// changing it.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight());
					layoutParams.setMargins(x + space, topMargin + space, 0, 0);
					v.setLayoutParams(layoutParams);
					x += v.getWidth() + space;
				}
			}

		}
	}

	/*
	 * ca1_idをもとにAPIからXMLを取得し、カテゴリを解析する。
	 */
	protected void parseCategories(String ca1_id) {
		// Only this map is replaced here; subCategories keeps its entries, and same keys are
		// overwritten.
		subCategoryNames = new LinkedHashMap<String, String>();

		// 第1階層-第2階層のカテゴリ名,IDの取得
		StampDecoApiClient client = new StampDecoApiClient(this);
		StampTransform transform = new StampTransform();
		// A blocking network call; parseCategories is reached only from doInBackground, off the UI
		// thread.
		response = client.listByCa1(ca1_id);
		transform.transformCategoryTree(response);

		// Parsing runs only when the result code is exactly the string "0" and the body holds
		// XML; any other response leaves the maps as they were.
		if (response.getResultCode()
				.equals("0") && response.getBody().length() > 0) {
			// XMLを解析する
			XmlPullParser xmlPullParser = Xml.newPullParser();

			// Parallel arrays indexed by xmlPosition, with one slot per item of the current ca3
			// block.
			String ca3_ids[] = new String[maxItems];
			String ca3_names[] = new String[maxItems];
			String ca2_key = "";
			String ca2_name = "";

			int xmlPosition = 0;
			boolean hasSubCategory = false;
			try {
				// A malformed body throws and ends in the catch below.
				xmlPullParser.setInput(new StringReader(response.getBody()));
				int eventType = xmlPullParser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						// nextText moves the parser to the element's end tag. After these cases,
						// getName below returns that element's name at an END_TAG position, while
						// eventType still holds START_TAG.
						String name = xmlPullParser.getName();
						switch (name) {
						case "ca2_id":
							ca2_key = xmlPullParser.nextText();
							break;

						case "ca2_name":
							ca2_name = xmlPullParser.nextText();
							break;

						case "ca3_id":
							ca3_ids[xmlPosition] = xmlPullParser.nextText();
							break;

						case "ca3_name":
							ca3_names[xmlPosition] = xmlPullParser.nextText();
							break;

						default:
							break;
						}
					}

					// Text events have no name, so only tags reach these checks. The expected
					// order is ca2_id and ca2_name, then a ca3 element holding item elements, each
					// with ca3_id and ca3_name.
					if (xmlPullParser != null && xmlPullParser.getName() != null) {
						if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName()
								.equals("ca3")) {
							// ca2_id and ca2_name must already have been read when ca3 opens;
							// otherwise the previous or empty values are stored.
							subCategoryNames.put(ca2_key, ca2_name);
							hasSubCategory = true;
						}

						// The closing item tag records one ca3 id/name pair at the current index
						// and moves to the next slot; both arrays grow by maxItems (20) entries
						// when a ca3 block fills them.
						if (hasSubCategory == true && eventType == XmlPullParser.END_TAG && xmlPullParser.getName()
								.equals("item")) {
							itemNames.put(ca3_ids[xmlPosition], ca3_names[xmlPosition]);
							xmlPosition++;
							if (xmlPosition == ca3_ids.length) {
								ca3_ids = Arrays.copyOf(ca3_ids, xmlPosition + maxItems);
								ca3_names = Arrays.copyOf(ca3_names, xmlPosition + maxItems);
							}
						}

						if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName()
								.equals("ca3")) {
							// The map object itself is stored, so a new map is made for the next
							// block rather than this one being cleared.
							subCategories.put(ca2_key, itemNames);
							itemNames = null;
							itemNames = new LinkedHashMap<String, String>();
							hasSubCategory = false;
							xmlPosition = 0;
						}
					}
					// Advances from wherever nextText left the parser.
					eventType = xmlPullParser.next();
				}

			} catch (Exception e) {
				// A failure ends parsing; entries added before it stay in the maps and are still
				// displayed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the fetch and parse off the UI thread and then builds the views on it; neither the
	 * Uri.Builder argument nor the constructor's activity is used.
	 */
	public class LoadCategoriesTask extends AsyncTask<Uri.Builder, Void, String> {

		public LoadCategoriesTask(androidx.appcompat.app.AppCompatActivity activity) {

		}

		@Override
		protected String doInBackground(Uri.Builder... builder) {
			parseCategories(categoryId);
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so the maps are complete before views are
		 * built.
		 */
		@Override
		protected void onPostExecute(String xml) {
			populateCategoryViews();
			dismissProgress();
		}

	}

	/**
	 * Constant answers to StampBaseActivity's configuration hooks.
	 */
	@Override
	protected boolean hasNavigation() {
		return true;
	}

	@Override
	protected boolean hasHomeButton() {
		return true;
	}

	@Override
	protected boolean usesCustomTitle() {
		return true;
	}

	@Override
	protected int getTitleResId() {
		return R.string.app_name;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_category_list;
	}

	@Override
	protected int getSelectedTab() {
		return 1;
	}
}

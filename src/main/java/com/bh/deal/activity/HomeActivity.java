/*
 * Hosts the main screen: a HomeView whose fragment is swapped as the user moves between deal lists
 * and the advanced search, wrapped in a left-side MenuDrawer that holds the menu and a header that
 * depends on login. Each list is a new HomeFragment given a URL built on the fsearch endpoint.
 * research stores the last search conditions in fields, and jumpToSearch reads them to prefill the
 * search fragment. Picker activities for store, category and brand return their choice either into
 * a new search or into the open search fragment, depending on the request code.
 */
package com.bh.deal.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.drawer.MenuDrawer;
import com.bh.deal.drawer.Position;
import com.bh.deal.imageloader.ImageLoader;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;

import java.net.URLEncoder;

/**
 * Main Page
 */
public class HomeActivity extends FragmentActivity implements
		SearchManager.OnCancelListener, View.OnClickListener {

	/**
	 * For the SEARCH_ codes the choice is passed into the advanced search fragment; for the HOME_
	 * codes a search starts at once.
	 */
	private static final int SEARCH_SELECT_STORE = 0;
	private static final int HOME_SELECT_STORE = 1;
	private static final int SEARCH_SELECT_CATEGORY = 2;
	private static final int HOME_SELECT_CATEGORY = 3;
	private static final int SEARCH_SELECT_BRAND = 4;

	protected static final String SPEECH_RESULT_STATUS = "speechResultStatus";
	protected static final String SPEECH_RESULT_VALUE = "speechResultValue";

	private LayoutInflater mInflater = null;

	private HomeView mHomeView = null;

	private SearchManager mSearchManager = null;

	public ImageLoader mImageLoader;

	private CacheManager mCacheManager = null;

	private MenuDrawer mMenuDrawer = null;

	private View mHomeMenu = null;

	private View mContentView = null;

	private View mMenuListHeaderView = null;

	/**
	 * Set to true by Today Deals and to false by All Category, then passed as the last argument of
	 * setResultType. All Deals leaves it unchanged.
	 */
	private boolean mIsNew = false;

	/**
	 * Base of every list URL; query parameters are appended directly after the question mark.
	 */
	private final String mFlashApiHead = StringConstants.API_HEAD + "/api/fsearch?";

	/**
	 * Last search conditions, written by research and read by jumpToSearch to prefill the search
	 * form.
	 */
	private String mKey = "";
	private String mStoreId = "";
	private String mStoreName = "";
	private String mCategoryId = "";
	private String mCategoryName = "";
	private String mBrandName = "";
	private String mBrandId = "";
	/**
	 * Assigned only in jumpToSearch; the results for SEARCH_ request codes in onActivityResult
	 * write into it.
	 */
	private AdvancedSearchFragment mSearchFragment;

	private String mTodayDealString = "";
	private String mAllDealString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mInflater = getLayoutInflater();
		// Window features must be requested before content is set, which is why this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getString();
		mImageLoader = new ImageLoader(this);

		mSearchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		mSearchManager.setOnCancelListener(this);
		mCacheManager = CacheManager.getInstance(this);

		setContentView(R.layout.activity_home);
		initMenuDrawer();
		initViews();
	}

	/**
	 * Get predefined string.
	 */
	private void getString() {
		Resources res = getResources();
		mTodayDealString = res.getString(R.string.today_deals);
		mAllDealString = res.getString(R.string.all_deals);
	}

	/**
	 * Inflate menu. Initialize MenuDrawer.
	 */
	private void initMenuDrawer() {
		mHomeMenu = mInflater.inflate(R.layout.menu_detail_layout, null);
		mMenuListHeaderView = mHomeMenu.findViewById(R.id.menu_header);
		// A separate inflation of the home layout; this is what the drawer receives as its content
		// view.
		mContentView = mInflater.inflate(R.layout.activity_home, null);

		mHomeMenu.findViewById(R.id.search_bar).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.all_category).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.all_deals).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.all_store).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.advanced_search).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.my_favority).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.sign_out).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.today_deals).setOnClickListener(this);
		mHomeMenu.findViewById(R.id.settings).setOnClickListener(this);

		// menu initialize
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT);
		mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
		mMenuDrawer.setContentView(mContentView);
		mMenuDrawer.setMenuView(mHomeMenu);
		mMenuDrawer.setDropShadow(R.drawable.shadow);
		mMenuDrawer.setDropShadowSize((int) (getResources().getDimension(
				R.dimen.shadow_width)));
		mMenuDrawer.setMaxAnimationDuration(3000);
		mMenuDrawer.setHardwareLayerEnabled(false);
		mMenuDrawer.setMenuSize((int) getResources().getDimension(
				R.dimen.slidingmenu_offset));
		mMenuDrawer.setTouchBezelSize(50);
	}

	public void initViews() {
		mHomeView = (HomeView) findViewById(R.id.home_view);
		mHomeView.setVisibility(View.VISIBLE);
		mHomeView.onPushViewCompleted();

		mMenuListHeaderView.findViewById(R.id.personnal_basic_info)
				.setOnClickListener(this);
		mMenuListHeaderView.findViewById(R.id.personal_info_without_login)
				.setOnClickListener(this);

		// The first list shows all deals, which is the bare fsearch URL with no parameters.
		HomeFragment homeFragment = new HomeFragment();
		mHomeView.replaceFragment(homeFragment);
		homeFragment.getFlashData(mFlashApiHead);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on every resume so the header reflects a login or logout done in another
		// activity.
		if (Utils.isLogin()) {
			mMenuListHeaderView.findViewById(R.id.personnal_basic_info)
					.setVisibility(View.VISIBLE);
			mMenuListHeaderView.findViewById(R.id.personal_info_without_login)
					.setVisibility(View.GONE);
			initUserInfo();
		} else {
			mMenuListHeaderView.findViewById(R.id.personnal_basic_info)
					.setVisibility(View.GONE);
			mMenuListHeaderView.findViewById(R.id.personal_info_without_login)
					.setVisibility(View.VISIBLE);
		}
	}

	private void initUserInfo() {
		ImageView personalHeader = (ImageView) mMenuListHeaderView
				.findViewById(R.id.personal_header_img);
		String userPicture = Utils.getUserPicture();
		// Skips the picture when the stored id is empty or the literal text "null". Otherwise the
		// URL is API_HEAD + "/i?image_id=" + id, so id "42" gives ".../i?image_id=42".
		if (!userPicture.equals("") && !userPicture.equals("null")) {
			StringBuffer userPictureUrl = new StringBuffer();
			userPictureUrl
					.append(StringConstants.API_HEAD + "/i?");
			userPictureUrl.append("image_id=" + userPicture);
			mImageLoader.DisplayImage(userPictureUrl.toString(),
					personalHeader);
		}
		TextView userNameText = (TextView) mMenuListHeaderView
				.findViewById(R.id.personal_name_text);
		userNameText.setText(Utils.getUserName());
		TextView userMailText = (TextView) mMenuListHeaderView
				.findViewById(R.id.personal_account_text);
		userMailText.setText(Utils.getEmail());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back with the menu open asks to quit, while Back with the menu closed opens it because
		// menuControll toggles. The menu key also toggles, and other keys return false so the
		// system handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMenuDrawer.isMenuVisible()) {
				showQuitDialog();
			} else {
				menuControll();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			menuControll();
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public void onCancel() {
		mHomeView.setVisibility(View.VISIBLE);
		// Runs when the system search is cancelled: the home view is shown again and the soft
		// keyboard is toggled.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Control the menu display or hidden
	 */
	public void menuControll() {
		if (mMenuDrawer.isMenuVisible()) {
			mMenuDrawer.closeMenu();
		} else {
			mMenuDrawer.openMenu();
		}

	}

	/**
	 * Display confirm quit dialog.
	 */
	private void showQuitDialog() {
		final CustomDialog dialog = new CustomDialog(this, R.style.MyDialog,
				R.layout.quit_dialog);
		dialog.setOnButtonListener(new CustomDialog.CustomListener() {

			@Override
			public void onPositiveButtonPressed() {
				// Confirming ends the whole process; cancelling only closes the dialog.
				quitApp();
				dialog.dismiss();
			}

			@Override
			public void onCancelButtonPressed() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * exit the app
	 */
	public void quitApp() {
		// Terminates the process instead of finishing the activity, so the normal lifecycle
		// teardown does not run.
		System.exit(0);
	}

	/**
	 * Clear local cache
	 */
	public void clearCache() {
		mCacheManager.clearCache();
	}

	/**
	 * Get local cache size
	 */
	public float getCacheSize() {

		return mCacheManager.getCacheSize();
	}

	/**
	 * Show products of today
	 */
	private void todayDeals() {
		HomeFragment fg = new HomeFragment();
		mHomeView.replaceFragment(fg);
		// Today Deals is the base URL plus is_new=1, with empty filter labels. mIsNew is true here
		// because the click handler sets it first.
		String api = mFlashApiHead + "is_new=1";
		fg.getFlashData(api);
		fg.setResultType("", "", "", "", mIsNew);
		mHomeView.setViewTitle(mTodayDealString);
	}

	/**
	 * Load Finished
	 */
	public void loadingDone() {
		mHomeView.cancelLoadingPage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personnal_basic_info:
			goAccountCenter();
			mMenuDrawer.closeMenu();
			break;
		case R.id.personal_info_without_login:
			goLogin();
			mMenuDrawer.closeMenu();
			break;
		case R.id.sign_out:
			showQuitDialog();
			break;
		case R.id.search_bar:
		// The search bar and the advanced search entry both open the same search fragment.
		case R.id.advanced_search:
			jumpToSearch();
			break;
		case R.id.all_store:
			Intent intent = new Intent(this, AllStoreActivity.class);
			startActivityForResult(intent, HOME_SELECT_STORE);
			mMenuDrawer.closeMenu();
			break;
		case R.id.today_deals:
			mIsNew = true;
			todayDeals();
			mMenuDrawer.closeMenu();
			break;
		case R.id.all_category:
			mIsNew = false;
			Intent categoryIntent = new Intent(this, AllCategoryActivity.class);
			startActivityForResult(categoryIntent, HOME_SELECT_CATEGORY);
			mMenuDrawer.closeMenu();
			break;
		case R.id.all_deals:
			// Reloads the unfiltered list but, unlike research, leaves the stored search
			// conditions untouched.
			HomeFragment fg = new HomeFragment();
			mHomeView.replaceFragment(fg);
			fg.getFlashData(mFlashApiHead);
			mHomeView.setViewTitle(mAllDealString);
			mMenuDrawer.closeMenu();
			break;
		case R.id.my_favority:
			startActivity(new Intent(this, CollectionResultActivity.class));
			mMenuDrawer.closeMenu();
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			mMenuDrawer.closeMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Jump to a new search result page
	 * 
	 * @param key
	 * @param typeId
	 * @param storeId
	 * @param typeName
	 * @param storeName
	 */
	public void research(String key, String typeId, String storeId,
			String brandId, String typeName, String storeName, String brandName) {
		// Stores the conditions first so that a later jumpToSearch shows them.
		mKey = key;
		mCategoryId = typeId;
		mStoreId = storeId;
		mBrandId = brandId;
		mCategoryName = typeName;
		mStoreName = storeName;
		mBrandName = brandName;
		mHomeView.setViewTitle(StringConstants.SEARCH_RESULT);
		StringBuffer flashApi = new StringBuffer();
		flashApi.append(mFlashApiHead);
		// Only the key is URL-encoded, and the ids are appended as given. For example, key "red
		// tv", typeId "5" and other values empty give the head followed by
		// query=red+tv&browse_id=5&store_id=&brand_id=.
		flashApi.append("query=" + URLEncoder.encode(key));
		flashApi.append("&browse_id=" + typeId);
		flashApi.append("&store_id=" + storeId);
		flashApi.append("&brand_id=" + brandId);
		HomeFragment homeFragment = new HomeFragment();
		mHomeView.replaceFragment(homeFragment);
		homeFragment.getFlashData(flashApi.toString());
		// Called after the data request and given names rather than ids, together with the current
		// new-items flag.
		homeFragment.setResultType(key, mCategoryName, mStoreName, mBrandName,
				mIsNew);
	}

	/**
	 * Jump to Category list
	 */
	public void jumpToCategoryList() {
		Intent intent = new Intent(this, AllCategoryActivity.class);
		startActivityForResult(intent, SEARCH_SELECT_CATEGORY);
	}

	/**
	 * Jump to brand list
	 */
	public void jumpToBrandList() {
		Intent intent = new Intent(this, AllBrandActivity.class);
		startActivityForResult(intent, SEARCH_SELECT_BRAND);
	}

	public void jumpToSearch() {
		mSearchFragment = new AdvancedSearchFragment();
		// Prefills the form with the conditions from the last research call, or with empty strings
		// before any search.
		mSearchFragment.initSearchConditionData(mKey, mCategoryId,
				mCategoryName, mBrandId, mBrandName, mStoreId, mStoreName);
		mHomeView.replaceFragment(mSearchFragment);
		mHomeView.setViewTitle(StringConstants.SEARCH_FOR_DEALS);
		mMenuDrawer.closeMenu();
	}

	public void jumpToStoreList() {
		Intent intent = new Intent(this, AllStoreActivity.class);
		startActivityForResult(intent, SEARCH_SELECT_STORE);
	}

	/**
	 * jump to product detail
	 * 
	 * @param apiUrl
	 */
	public void jumpToProductPage(String apiUrl) {
		Intent skuIntent = new Intent(this, ProductActivity.class);
		skuIntent.putExtra("api_url", apiUrl);
		startActivity(skuIntent);
	}

	public void jumpToShoppingWeb(String url) {
		Intent shoppingIntent = new Intent(this, ShopWebView.class);
		shoppingIntent.putExtra("url", url);
		startActivity(shoppingIntent);
	}
	

	/**
	 * Jump to login page
	 */
	private void goLogin() {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with a code other than RESULT_OK, such as after pressing Back in the picker,
		// matches no branch and changes nothing.
		if (requestCode == SEARCH_SELECT_STORE && resultCode == RESULT_OK) {
			String sId = data.getStringExtra("store_id");
			// Unlike the category and brand branches, this one also records the store in the
			// activity fields.
			mStoreName = data.getStringExtra("store_name");
			mStoreId = sId;
			mSearchFragment.setStoreInfo(mStoreName, sId);
		} else if (requestCode == HOME_SELECT_STORE && resultCode == RESULT_OK) {
			String sId = data.getStringExtra("store_id");
			String sName = data.getStringExtra("store_name");
			// Choosing a store from the menu runs a store-only search, which overwrites the stored
			// key, category and brand with empty strings.
			research("", "", sId, "", "", sName, "");
		} else if (requestCode == SEARCH_SELECT_CATEGORY
				&& resultCode == RESULT_OK) {
			String cName = data.getStringExtra("type_name");
			String cId = data.getStringExtra("type_id");
			mSearchFragment.setCategoryInfo(cName, cId);
		} else if (requestCode == HOME_SELECT_CATEGORY
				&& resultCode == RESULT_OK) {
			String cId = data.getStringExtra("type_id");
			String cName = data.getStringExtra("type_name");
			// Likewise, choosing a category from the menu runs a category-only search and clears
			// the stored key, store and brand.
			research("", cId, "", "", cName, "", "");
		} else if (requestCode == SEARCH_SELECT_BRAND && resultCode == RESULT_OK) {
			String bId = data.getStringExtra("brand_id");
			String brandName = data.getStringExtra("brand_name");
			mSearchFragment.setBrandInfo(brandName, bId);
		}
	}

	/**
	 * Jump to account center
	 */
	private void goAccountCenter() {
		Intent accountIntent = new Intent(this, MyAccountActivity.class);
		startActivity(accountIntent);
	}

}

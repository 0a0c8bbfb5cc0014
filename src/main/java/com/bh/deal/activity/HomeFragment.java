/*
 * Shows a paged feed of deals fetched as JSON and lets the user open, buy or collect each one.
 * getFlashData resets paging and requests the first page with BackgroundTask, whose reply goes
 * through setResult to compute the page count, fill the header and build the list. Scrolling to
 * the last row then requests further pages with GetMoreDataTask, and getResList appends each reply
 * to the shared mResourceList. Tapping a row opens a dialog whose buttons open the shop or product
 * page or send an add-to-collection request.
 */
package com.bh.deal.activity;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.PhoneUtils;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

	/**
	 * The page size: getFlashDataApi sends it as "limit", setResult divides the count by it and
	 * scrolling steps mStart by it.
	 */
	private static final int limit = 10;
	private Dialog mBuyRemindDialog = null;
	/**
	 * Set in onActivityCreated; the tasks' result handlers and the dialog use it, so loads should
	 * start only after that callback.
	 */
	private HomeActivity mHomeActivity = null;
	private ListView mFlashListView = null;
	private TextView mCategoryTypeTextView = null;
	private TextView mDealNumsTextView = null;
	private View mFooterView = null;
	/**
	 * Rebuilt over mResourceList on each first-page reply; later pages only notify it.
	 */
	private FlashViewAdapter mGridViewAdapter = null;
	private LinearLayout mContendBodyLayout = null;
	private LinearLayout mNetWorkPromptLayout = null;
	/**
	 * Paging state. page is the total page count, currentPage counts parsed responses, and
	 * apiCount counts requests sent and not failed. All are reset by initData.
	 */
	private int mStart = 0;
	private int currentPage = 0;
	private int page = 0;
	private int apiCount = 1;
	private ArrayList<HashMap<String, String>> mResourceList = new ArrayList<HashMap<String, String>>();
	/**
	 * Base feed URL from the last getFlashData call. getFlashDataApi appends paging to it, so the
	 * offline retry and each next page reuse the same query.
	 */
	private String mFlashApiHead = "";
	/**
	 * Filters set by setResultType and read only by initHead to title the list; an empty string
	 * means that filter is unused.
	 */
	private String mSearchKey = "";
	private String mCategoryName = "";
	private String mStoreName = "";
	private String mBrandName = "";
	private boolean mIsNew = false;
	private LinearLayout mNoResultLayout = null;
	private String mDealsString;
	private String mTodayDealString = "";
	private String mAllDealString = "";
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cast requires a HomeActivity host; any other activity throws ClassCastException
		// here.
		mHomeActivity = (HomeActivity) getActivity();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_fragment, null);
		getString();
		mContendBodyLayout = (LinearLayout) view
				.findViewById(R.id.content_body);
		mNetWorkPromptLayout = (LinearLayout) view
				.findViewById(R.id.network_prompt);
		mNetWorkPromptLayout.setOnClickListener(new NetworkClick());
		mFlashListView = (ListView) view.findViewById(R.id.flash_listview);
		mFooterView = inflater.inflate(R.layout.listview_footer, null);
		// Not selectable: a tap on the footer row is no deal and reaches no item listener.
		mFlashListView.addFooterView(mFooterView, null, false);
		mNoResultLayout = (LinearLayout) view.findViewById(R.id.no_result_layout);
		mCategoryTypeTextView = (TextView) view.findViewById(R.id.category_type);
		mDealNumsTextView = (TextView) view.findViewById(R.id.deals_num);
		return view;
	}
	
	private void getString(){
		Resources res = getActivity().getResources();
		mTodayDealString = res.getString(R.string.today_deals);
		mAllDealString = res.getString(R.string.all_deals);
		mDealsString = res.getString(R.string.deals);
		
	}

	class NetworkClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.network_prompt:
				// Rebuilds the URL from the saved head and the current mStart without calling
				// initData, so after a failed first load this asks for the same first page again.
				String executeApi = getFlashDataApi();
				BackgroundTask backgroundTask = new BackgroundTask();
				backgroundTask.execute(executeApi);
				break;

			default:
				break;
			}
		}

	}

	private String getFlashDataApi() {
		StringBuffer flashApiUrl = new StringBuffer();
		// Every parameter below starts with '&', so the head must already hold the '?' that starts
		// the query.
		flashApiUrl.append(mFlashApiHead);
		if (Utils.getLoadImageType().equals("small")) {
			flashApiUrl.append("&thumbnails=200");
		} else {
			flashApiUrl.append("&thumbnails=400");
		}
		flashApiUrl.append(Utils.addLogInfo());

		StringBuffer limitbuff = new StringBuffer();
		// Paging goes last; e.g. with mStart 20 the URL ends in "&limit=10&start=20", which is the
		// third page.
		limitbuff.append("&limit=" + limit + "&start=" + mStart);
		String executeApi = flashApiUrl.toString() + limitbuff.toString();
		System.out.println("Get flash data api is ---" + ">>> " + executeApi);
		return executeApi;
	}

	/**
	 * Only stores the filters and starts no load; initHead reads them when a first-page reply
	 * arrives.
	 */
	public void setResultType(String key, String categoryName,
			String storeName, String brandName, boolean isNew) {
		mSearchKey = key;
		mCategoryName = categoryName;
		mStoreName = storeName;
		mBrandName = brandName;
		mIsNew = isNew;
	}

	private void initData() {
		mStart = 0;
		currentPage = 0;
		page = 0;
		apiCount = 1;
		mResourceList.clear();
	}

	public void getFlashData(String api) {
		// Without this reset a new query would continue the old offsets and append to the old
		// list.
		initData();
		mFlashApiHead = api;
		String executeApi = getFlashDataApi();
		BackgroundTask backgroundTask = new BackgroundTask();
		backgroundTask.execute(executeApi);
	}

	class BackgroundTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				mContendBodyLayout.setVisibility(View.VISIBLE);
				mNetWorkPromptLayout.setVisibility(View.GONE);
				setResult(result);
			} else {
				mContendBodyLayout.setVisibility(View.GONE);
				mNetWorkPromptLayout.setVisibility(View.VISIBLE);
			}
			// Runs on both branches, so the activity ends its loading state after a failure too.
			mHomeActivity.loadingDone();
			super.onPostExecute(result);
		}
	}

	public void setResult(JSONObject jsonObject) {
		String count = "";
		try {
			count = jsonObject.getString("result_count");
			// A JSON null read as a string gives "null", so it and an empty value both mean no
			// results.
			if (count == null || count.equals("null") || count.equals("")) {
				count = "0";
			}
			// Ceiling division: 25 results give 25 / 10 = 2 with remainder 5, so page becomes 3;
			// exactly 20 results give 2.
			page = Integer.parseInt(count) / limit;
			int remainder = Integer.parseInt(count) % limit;
			if (remainder > 0) {
				page++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only an exact "0" shows the empty layout; any other count builds the header and the
		// list.
		if(count.equals("0")){ 
			mNoResultLayout.setVisibility(View.VISIBLE);
			mFlashListView.setVisibility(View.GONE);
		}else{
			mNoResultLayout.setVisibility(View.GONE);
			mFlashListView.setVisibility(View.VISIBLE);
			initHead(count);
			getResList(jsonObject);
			initListView();
		}
		
	}
	
	private void initHead(String count){
		// With no filter the header is the generic today or all deals text chosen by mIsNew;
		// otherwise the set filters are joined with '&' in the order store, category, brand,
		// search key, e.g. store "A" and brand "B" give "A&B".
		if(mCategoryName.equals("") && mStoreName.equals("") && mSearchKey.equals("") && mBrandName.equals("")){
			if(mIsNew){
				mCategoryTypeTextView.setText(mTodayDealString);
			}else{
				mCategoryTypeTextView.setText(mAllDealString);
			}
		} else {
			StringBuffer typeDetail = new StringBuffer();
			if(!mStoreName.equals("")){
				typeDetail.append(mStoreName);
			}
			if(!mCategoryName.equals("")){
				if(typeDetail.length()>0){
					typeDetail.append("&"+mCategoryName);
				}else{
					typeDetail.append(mCategoryName);
				}
			}
			if(!mBrandName.equals("")){
				if(typeDetail.length()>0){
					typeDetail.append("&"+mBrandName);
				}else{
					typeDetail.append(mBrandName);
				}
			}
			if(!mSearchKey.equals("")){
				if(typeDetail.length()>0){
					typeDetail.append("&" + mSearchKey);
				}else{
					typeDetail.append(mSearchKey);
				}
			}
			
			mCategoryTypeTextView.setText(typeDetail.toString());
		}
		mDealNumsTextView.setText("(" + count + mDealsString + ")");
	}

	private void initListView() {
		// A new adapter each time: this runs only for first-page replies, after getResList has
		// filled the list.
		mGridViewAdapter = new FlashViewAdapter(mHomeActivity, mResourceList);
		mFlashListView.setAdapter(mGridViewAdapter);
		// With at most one page there is nothing more to load, so the footer is taken out of the
		// list.
		if (page <= 1) {
			System.out.println("Add footer view is --->> ");
			mFlashListView.removeFooterView(mFooterView);
		}
		mFlashListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mResourceList directly; this matches because the list has no
				// header rows and the footer row is not selectable.
				HashMap<String, String> info = mResourceList.get(position);
				showProductInfo(info);
			}
		});
		mFlashListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once the last item is visible and the previous request has finished
				if (page > currentPage) {
					if (apiCount == currentPage) {
						// getCount includes the footer while it is attached, so this holds when
						// the footer row is the last one on screen.
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							mStart = mStart + limit;
							apiCount += 1;
							String executeApi = getFlashDataApi();
							GetMoreDataTask moreDataTask = new GetMoreDataTask();
							moreDataTask.execute(executeApi);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void showProductInfo(HashMap<String, String> info) {
		final String productName = info.get("name");
		final String productImg = info.get("image_url").toString();
		final String productPrice = info.get("price");
		final String spid = info.get("spid");
		final String storeId = info.get("store_id");
		final String apiUrl = info.get("api_url");
		// e.g. store_id 7 and spid 42 give API_HEAD + "/url3?store_id=7&spid=42".
		final String shopUrl = StringConstants.API_HEAD + "/url3?"
				+ "store_id=" + storeId + "&" + "spid=" + spid;
		mBuyRemindDialog = new BuyRemindDialog(mHomeActivity, R.style.MyDialog,
				productName, productImg, productPrice, "3", "5",
				new BuyRemindDialog.BuyRemindDialogListener() {

					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.price:
							mHomeActivity.jumpToShoppingWeb(shopUrl);
							break;
						case R.id.save_num:
							String addCollectionApi = addCollectionData(spid);
							addCollect(addCollectionApi);
							break;
						case R.id.view_text:
							mHomeActivity.jumpToProductPage(apiUrl);
							break;
						}
					}
				});
		mBuyRemindDialog.show();
	}

	private void addCollect(String addCollectionApi) {
		// Its own task: the add reply is no feed page, so the feed's setResult must not handle it.
		String executeUrl = Utils.createSignature(addCollectionApi);
		// No onPostExecute, so the reply is dropped and the user sees no result or error.
		new AsyncTask<String, Integer, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				return NetWorkUtil.doGet(params[0]);
			}
		}.execute(executeUrl);
	}

	/**
	 * 添加收藏的接口，参数为该商品的sku接口
	 */
	private String addCollectionData(String spid) {
		StringBuffer collectionData = new StringBuffer();
		try {
			StringBuffer skuUrl = new StringBuffer();
			skuUrl.append(StringConstants.API_HEAD + "/sku?");
			skuUrl.append("&spid=" + spid);
			collectionData.append(StringConstants.API_HEAD
					+ "/api/user/add_list_item?");
			// The sku URL is percent-encoded so its '?', '&' and '=' stay inside the url value
			// instead of splitting the outer query.
			collectionData.append("&url="
					+ URLEncoder.encode(skuUrl.toString(), "UTF-8"));
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData.toString();
	}

	/**
	 * The footer is visible only while a page loads. A failed load shows a toast, leaves the
	 * list unchanged and steps mStart and apiCount back, so the next scroll asks that page again.
	 */
	class GetMoreDataTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			mFooterView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				getMoreResult(result);
			} else {
				PhoneUtils
						.showBottomToast(StringConstants.NETWORK_CONNECTION_PROMPT);
				mStart = mStart - limit;
				apiCount -= 1;
			}
			mFooterView.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}

	public void getMoreResult(JSONObject jsonObject) {
		// Appends to the list the adapter already holds, so notifying it is enough; page and the
		// header stay as the first reply set them.
		getResList(jsonObject);
		mGridViewAdapter.notifyDataSetChanged();
	}

	private void getResList(JSONObject jsonObject) {
		// A reply without "results" adds nothing and leaves currentPage unchanged.
		boolean has = jsonObject.has("results");
		try {
			if (has) {
				JSONArray resArray = jsonObject.getJSONArray("results");
				// The test holds for any array, so a results array, even an empty one, counts as a
				// parsed page.
				if (resArray.length() >= 0) {
					currentPage++;
					for (int i = 0; i < resArray.length(); i++) {
						JSONObject item = resArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						// Missing keys get "" or a zero text so later lookups find a value, except
						// store_id and spid below.
						if (item.has("api_url")) {
							String api = item.getString("api_url");
							// For the big image setting "&thumbnails=250&" in the product API
							// becomes "&thumbnails=600&"; the replace matches only when that value
							// sits between two '&'.
							if (Utils.getLoadImageType().equals("big")) {
								api = api.replace("&thumbnails=250&",
										"&thumbnails=600&");
							}
							map.put("api_url", api);
						} else {
							map.put("api_url", "");
						}
						if (item.has("image_url")) {
							map.put("image_url", item.getString("image_url"));
						} else {
							map.put("image_url", "");
						}
						if (item.has("name")) {
							map.put("name", item.getString("name"));
						} else {
							map.put("name", "");
						}
						if (item.has("list_price")
								&& !item.getString("list_price").equals("null")
								&& !item.getString("list_price").equals("")) {
							// Prices are kept to one decimal, e.g. "19.99" becomes "20.0" and "5"
							// becomes "5.0"; a JSON null or empty value gives "0.0".
							float oldPrice = Float.parseFloat(item
									.getString("list_price"));
							String listPrice = String.format("%.1f", oldPrice);
							map.put("list_price", listPrice);
						} else {
							map.put("list_price", "0.0");
						}
						if (item.has("price")
								&& !item.getString("price").equals("null")
								&& !item.getString("price").equals("")) {
							float newPrice = Float.parseFloat(item
									.getString("price"));
							String price = String.format("%.1f", newPrice);
							map.put("price", price);
						} else {
							map.put("price", "0.0");
						}
						if (item.has("discount_percent")) {
							map.put("discount_percent",
									item.getString("discount_percent"));
						} else {
							map.put("discount_percent", "0.0");
						}
						if (item.has("quantity_sold")) {
							// quantity_sold is stored under the key "volume".
							map.put("volume", item.getString("quantity_sold"));
						} else {
							map.put("volume", "0");
						}

						// store_id and spid are left out when absent or JSON null, so the map may
						// lack them.
						if (item.has("store_id")) {
							if (!item.getString("store_id").equals("null")) {
								map.put("store_id", item.getString("store_id"));
							}
						}
						if (item.has("spid")) {
							if (!item.getString("spid").equals("null")) {
								map.put("spid", item.getString("spid"));
							}
						}
						mResourceList.add(map);
					}
				}
			}
		} catch (Exception e) {
			// Reached when an item fails, e.g. on an unparseable price: the rest of this reply is
			// skipped while items already added stay in the list.
			e.printStackTrace();
		}
	}
}

/*
 * Shows a paged list of stores fetched as JSON, lets the user narrow it by a touched letter or by
 * a name search, and hands the picked store's id and name back to the calling activity as its
 * result. Two lists, mStoreInfoList and mStoreNameList, are always filled together in the same
 * order, so a list position indexes both. Requests are mStoreUrl plus letter and start parameters,
 * run on AsyncTasks whose onPostExecute runs on the UI thread and changes those lists. initData
 * resets the offset and empties both lists before a letter filter or search refills them. A
 * floating TextView added to the window shows the touched letter and is hidden 1.5 seconds later.
 */
package com.bh.deal.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.StringConstants;
import com.bh.deal.view.LoadingInfoView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStoreActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Per-row maps holding store_id, rate_max and store_name, kept index-aligned with
	 * mStoreNameList; the row click handler reads them by position.
	 */
	private ArrayList<HashMap<String, String>> mStoreInfoList;
	/**
	 * Names the adapter shows; the adapter wraps this exact list, so it is cleared and appended in
	 * place rather than replaced.
	 */
	private ArrayList<String> mStoreNameList;
	private RelativeLayout mContendBodyLayout;
	private LinearLayout mNetWorkPromptLayout;
	private ListView mStoreListView;
	private ArrayAdapter<String> mStoreListAdapter;
	private MyLetterListView letterListView;// 字母列表
	private TextView overlay;// 显示字母
	private OverlayThread overlayThread;
	private Handler mHandler;
	/**
	 * Offset sent as the start parameter: 0 at first, raised by 36 for each further page, reset to
	 * 0 by initData and set to the row count after a search.
	 */
	private int mStart = 0;
	private String mStoreUrl = StringConstants.API_HEAD + "/api/index_store";
	/**
	 * Current letter filter; empty for the unfiltered first load and the retry after it.
	 */
	private String mLetterChoice = "";
	private LoadingInfoView mLoadinglayout = null;
	private EditText mSearchEditText;
	
	private ImageView mSearchIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStoreInfoList = new ArrayList<HashMap<String, String>>();
		mStoreNameList = new ArrayList<String>();
		// Has to run before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.all_store_layout);
		initView();
        // First request carries an empty letter and offset 0, giving "?letter=&start=0".
        StringBuffer paramsBuffer = new StringBuffer();
		paramsBuffer.append("?letter="+mLetterChoice);
		paramsBuffer.append("&start="+mStart);
		initOverlay();
		getStoreListInfo(paramsBuffer.toString());
	}
	
	private void initView()
	{
	    findViewById(R.id.back).setOnClickListener(this);
		mContendBodyLayout=(RelativeLayout) findViewById(R.id.content_body);
		mNetWorkPromptLayout=(LinearLayout) findViewById(R.id.network_prompt);
		mNetWorkPromptLayout.setOnClickListener(this);
		mStoreListView = (ListView) findViewById(R.id.all_store_list);
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		mLoadinglayout = (LoadingInfoView) findViewById(R.id.loading_layout);
		mLoadinglayout.init(StringConstants.LOADING);
		mSearchEditText=(EditText) findViewById(R.id.search_edittext);
		mSearchIcon=(ImageView) findViewById(R.id.search_icon);
		mSearchIcon.setOnClickListener(this);
		// Created on the UI thread, so the delayed overlayThread posted here runs there and may
		// touch the overlay view.
		mHandler = new Handler();
		overlayThread = new OverlayThread();
	}
	
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so the letter overlay floats above the list while
		// touches still reach the activity below.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	protected void onPause() {
    	// Drops a pending hide of the letter overlay.
    	mHandler.removeCallbacks(overlayThread);
    	super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Used for the first load and for the retry from the network prompt; only this path shows the
	 * loading view.
	 */
	private void getStoreListInfo(String params) {
		GetStoreInfoTask storeInfoTask=new GetStoreInfoTask();
		storeInfoTask.execute(mStoreUrl+params);
	}
	
	class GetStoreInfoTask extends AsyncTask<String , Integer, JSONObject> {
		protected void onPreExecute()
		{
			mLoadinglayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result from NetWorkUtil.doGet counts as a failed load: the list is hidden and
			// the prompt shown, and tapping the prompt retries through onClick.
			if (result==null) {
				mContendBodyLayout.setVisibility(View.GONE);
				mNetWorkPromptLayout.setVisibility(View.VISIBLE);
			} else {
				mContendBodyLayout.setVisibility(View.VISIBLE);
				mNetWorkPromptLayout.setVisibility(View.GONE);
				setResult(result);
			}
			mLoadinglayout.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}
	/**
	 * Overload taking a JSONObject, separate from Activity.setResult(int, Intent), which the row
	 * click handler calls on the outer instance.
	 */
	private void setResult(JSONObject result)
	{
		initDataList(result);
		initListView();
	}
	// 解析商店列表数据
	private void initDataList(JSONObject result) {
		// Appends to both lists without clearing them; callers that need a fresh list call
		// initData first. A missing store_id or store_name makes getString throw, which ends the
		// loop with earlier stores kept, while a missing rate_max becomes an empty string through
		// optString.
		try {
			if (null != result&&result.has("stores")) {
				JSONArray resultArray = result
						.getJSONArray("stores");
				int length = resultArray.length();
				for (int i = 0; i < length; i++) {
					HashMap<String, String> storeInfo = new HashMap<String, String>();
					JSONObject storeJson = resultArray.getJSONObject(i);
					storeInfo.put("store_id", storeJson.getString("store_id"));
					storeInfo.put("rate_max", storeJson.optString("rate_max"));
					storeInfo.put("store_name",
							storeJson.getString("store_name"));
					mStoreNameList.add(storeJson.getString("store_name"));
					mStoreInfoList.add(storeInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initListView() {
		// Built once over mStoreNameList; later pages and searches change that list and call
		// notifyDataSetChanged instead of building a new adapter.
		mStoreListAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mStoreNameList);
		mStoreListView.setAdapter(mStoreListAdapter);
		mStoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes mStoreInfoList because both lists are filled in the
				// same order.
				HashMap<String, String> storeInfo=mStoreInfoList.get(position);
				String store_id=storeInfo.get("store_id");
				String storeName=storeInfo.get("store_name");
				Intent intent=new Intent(AllStoreActivity.this,HomeActivity.class);
				intent.putExtra("store_id", store_id);
				intent.putExtra("store_name", storeName);
				// Returns the store id and name to the activity that started this one for a
				// result, then closes.
				AllStoreActivity.this.setResult(RESULT_OK, intent);
				AllStoreActivity.this.finish();
			}
		});
		mStoreListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen, e.g. first 30 plus 6 visible against 36
				// rows gives 36 >= 36.
				if(firstVisibleItem+visibleItemCount>=totalItemCount)
				{
					// After a first page of 36 rows, 0 < 36 asks for start=36; until that page
					// arrives, 36 < 36 is false, so repeated scroll events send no duplicate
					// request. An empty list gives 0 < 0 and no request.
					if(mStart<totalItemCount)
					{
						mStart=mStart+36;
						StringBuffer paramsBuffer = new StringBuffer();
						paramsBuffer.append("?letter="+mLetterChoice);
						paramsBuffer.append("&start="+mStart);
						StoreTask storeTask=new StoreTask();
						storeTask.execute(mStoreUrl+paramsBuffer.toString());
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
		});
	}

	/**
	 * Fetches a further page and appends it, with no loading view or network prompt.
	 */
	class StoreTask extends
			AsyncTask<String, Integer, JSONObject> {
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result is ignored by initDataList, so a failed page leaves the list as it
			// was.
			initDataList(result);
			mStoreListAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Tells the adapter at once, so the list never draws rows that are gone while new data loads.
	 * A search after a failed first load comes here before the list was set up, so it is set up now.
	 */
	private void initData()
	{
		// Offset back to 0 and both lists emptied, and the adapter told at once.
		mStart=0;
		mStoreInfoList.clear();
		mStoreNameList.clear();
		if (mStoreListAdapter == null) {
			initListView();
		}
		mStoreListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Empties the list, then loads the first page for the letter; LettersGrouped appends it when
	 * it arrives.
	 */
	private void groupByLetter(String letter) {
		mLetterChoice = letter;
		initData();
		StringBuffer groupUrl = new StringBuffer();
		groupUrl.append(mStoreUrl);
		groupUrl.append("?letter=" + mLetterChoice);
		groupUrl.append("&start=" + mStart);
		LettersGrouped groupedTask = new LettersGrouped();
		groupedTask.execute(groupUrl.toString());
	}
	
	private void searchStore()
	{
		String searchKey=mSearchEditText.getText().toString();
		// An empty search box sends nothing and leaves the list as it is.
		if(!searchKey.equals(""))
		{
			StringBuffer getB2cApiBuffer = new StringBuffer();
			getB2cApiBuffer
					.append(StringConstants.API_HEAD
							+ "/api/index_store?");
			// Percent-encodes the key so spaces and symbols survive in the query; the search URL
			// carries no letter or start.
			getB2cApiBuffer.append("cashback_store="+URLEncoder.encode(searchKey));
			GetB2cStoreTask getB2cStoreTask = new GetB2cStoreTask();
			getB2cStoreTask.execute(getB2cApiBuffer.toString());
		}
	}
	
	class GetB2cStoreTask extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A failed search leaves the list and the network prompt unchanged.
			if (null != result) {
				mContendBodyLayout.setVisibility(View.VISIBLE);
				mNetWorkPromptLayout.setVisibility(View.GONE);
				setB2cStoreData(result);
			}
			super.onPostExecute(result);
		}
	}
	
	private void setB2cStoreData(JSONObject result)
	{
		// Without a "stores" key the shown list is kept.
		if(result.has("stores"))
		{
			try {
				JSONArray storeArray=result.getJSONArray("stores");
				// Cleared only after the array has been read, so a bad response keeps the old
				// rows.
				initData();
				int size=storeArray.length();
				for(int i=0;i<size;i++)
				{
					JSONObject info=storeArray.getJSONObject(i);
					HashMap<String, String> map=new HashMap<String, String>();
					// The JSON value null reads back as the string "null", so such names and ids
					// are left out; the row is still added with an empty name to keep positions
					// aligned, and its click then passes null extras.
					String storeName="";
					if(info.has("store_name")&&!(info.getString("store_name").equals("null")))
					{
						storeName=info.getString("store_name");
						map.put("store_name", storeName);
					}
					if(info.has("store_id")&&!(info.getString("store_id").equals("null")))
					{
						map.put("store_id", info.getString("store_id"));
					}
					mStoreInfoList.add(map);
					mStoreNameList.add(storeName);
				}
				// Search results are one page: the offset matches the rows, so scrolling asks no more.
				mStart=size;
				mStoreListAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the first page for a chosen letter into the lists that groupByLetter has just emptied.
	 */
	class LettersGrouped extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A failed letter request leaves the list empty.
			if (null != result) {
				initDataList(result);
				mStoreListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			// Hides the overlay 1.5 seconds after this touch.
			mHandler.postDelayed(overlayThread, 1500);
			// Each change of letter empties the list and sends a new request.
			groupByLetter(s);
		}
	}

	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.network_prompt:
			 // Retries with the current letter and offset.
			 StringBuffer paramsBuffer = new StringBuffer();
			paramsBuffer.append("?letter="+mLetterChoice);
			paramsBuffer.append("&start="+mStart);
			getStoreListInfo(paramsBuffer.toString());
			break;
		case R.id.search_icon:
			searchStore();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();

	}
}

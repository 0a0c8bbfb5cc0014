/*
 * Shows stores fetched from the facet search API and hands the tapped one back as the activity
 * result. onCreate binds the views and starts GetStoreInfoTask, which fetches JSON on a worker
 * thread. On the main thread, a non-null result shows the content and builds the list from the
 * store_id facet; a null result shows the network prompt, which refetches when tapped. A tap sets
 * RESULT_OK with store_id and store_name extras and finishes; back finishes without setting a
 * result.
 */
package com.bh.deal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.StringConstants;
import com.bh.deal.view.LoadingInfoView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 全部店铺
 * */
public class AllStore extends Activity implements View.OnClickListener {

	private LoadingInfoView mLoadinglayout = null ;
	
	/**
	 * ListVeiew 适配器
	 * */
	private ArrayAdapter<String> mStoreListAdapter ;
	
	
	private ListView mStoreListView ;
	
	private RelativeLayout mContendBodyLayout;
	
	/**
	 * 网络错误提示
	 * */
	private LinearLayout mNetWorkPromptLayout ;
	
	
	/**
	 * One map per store with keys store_name and store_id; the item click reads it by list
	 * position.
	 */
	private ArrayList<HashMap<String, String>> mStoreInfoList = new ArrayList<HashMap<String,String>>();
	
	/***
	 * 店铺名字合集
	 * */
	private ArrayList<String> mStoreNameList = new ArrayList<String>() ;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the category list layout, so views are found by that layout's ids.
		setContentView(R.layout.all_category_layout);
		// Bound and initialized before the task starts, because onPreExecute makes it visible.
		mLoadinglayout = (LoadingInfoView)findViewById(R.id.loading_layout) ;
		mLoadinglayout.init(StringConstants.LOADING) ;
		initView() ;
		getStoreInfo() ;
	}

	
	private void initView()
	{
		findViewById(R.id.back).setOnClickListener(this) ;
		mStoreListView  = (ListView)findViewById(R.id.all_category_list) ;
		mContendBodyLayout = (RelativeLayout)findViewById(R.id.content_body) ;
		mNetWorkPromptLayout = (LinearLayout)findViewById(R.id.network_prompt) ;
		mNetWorkPromptLayout.setOnClickListener(this) ;
	}
	
	
	/***
	 * 获取店铺信息
	 * */
	private void getStoreInfo() {
		// The request carries no store parameter; stores are read from the store_id facet of the
		// response.
		String flashApiUrl = StringConstants.API_HEAD
				+ "/api/fsearch_facet?";
		GetStoreInfoTask getStoreInfoTask = new GetStoreInfoTask();
		getStoreInfoTask.execute(flashApiUrl);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish() ;
			break;
		case R.id.network_prompt:
			getStoreInfo() ;
			break;
		default:
			break;
		}
	}
	
	
	/***
	 * 设置店铺信息
	 * */
	private void setStoreListData(JSONObject info)
	{
		try {
			// A missing facet or store_id key throws JSONException, which is only printed, so no
			// adapter is set.
			JSONArray storeArray = info.getJSONObject("facet").getJSONArray("store_id") ;
			int length = storeArray.length() ;
			// An empty array gives an empty list; no no-result view is shown on this screen.
			for (int i = 0; i < length; i++) {
				JSONObject storeJson = storeArray.getJSONObject(i) ;
				HashMap<String, String> infoMap = new HashMap<String, String>() ;
				String storeName = storeJson.getString("display_name") ;
				String storeId = storeJson.getString("store_id") ;
				infoMap.put("store_name", storeName) ;
				infoMap.put("store_id", storeId) ;
				// Kept parallel with mStoreNameList so the tapped position finds the matching id.
				mStoreInfoList.add(infoMap) ;
				mStoreNameList.add(storeName) ;
			}
			initListView() ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 初始化listView
	 * */
	private void initListView()
	{
		// The adapter wraps mStoreNameList, so row positions line up with mStoreInfoList.
		mStoreListAdapter = new ArrayAdapter<String>(AllStore.this, android.R.layout.simple_list_item_1,mStoreNameList) ;
		mStoreListView.setAdapter(mStoreListAdapter);
		mStoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				HashMap<String, String> storeInfo = mStoreInfoList.get(position) ;
				String store_id = storeInfo.get("store_id") ;
				String storeName = storeInfo.get("store_name") ;
				Intent intent = new Intent(AllStore.this,HomeActivity.class) ;
				// The receiver reads these keys; setResult delivers them to whichever activity
				// started this one for a result.
				intent.putExtra("store_id", store_id);
				intent.putExtra("store_name", storeName);
				setResult(RESULT_OK, intent);
				finish() ;
			}
		});
	}
	
	
	
	class GetStoreInfoTask extends AsyncTask<String, Integer, JSONObject>
	{
		@Override
		protected void onPreExecute() {
			mLoadinglayout.setVisibility(View.VISIBLE) ;
			super.onPreExecute();
		}
		
		
		@Override
		protected JSONObject doInBackground(String... params) {
			// Runs on a worker thread; a null from NetWorkUtil.doGet is treated as a network
			// failure in onPostExecute.
			return NetWorkUtil.doGet(params[0]);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			// Hides the loading view in both outcomes, then shows either the content or the
			// network prompt.
			mLoadinglayout.setVisibility(View.GONE) ;
			if (result != null) {
				mContendBodyLayout.setVisibility(View.VISIBLE) ;
				mNetWorkPromptLayout.setVisibility(View.GONE);
				setStoreListData(result) ;
			}else {
				mContendBodyLayout.setVisibility(View.GONE) ;
				mNetWorkPromptLayout.setVisibility(View.VISIBLE);
			}
			
			super.onPostExecute(result);
		}
		
	}
	
}

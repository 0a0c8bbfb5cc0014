/*
 * Shows brands fetched from the facet search API and hands the tapped one back as the activity
 * result. onCreate binds the views and starts GetBrandTask, which fetches JSON on a worker thread.
 * Back on the main thread, a non-null result shows the content and builds the list, and a null one
 * shows the network prompt, which retries when tapped. A tap sets RESULT_OK with brand_id and
 * brand_name extras and finishes; back finishes without setting a result.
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

public class AllBrandActivity extends Activity implements View.OnClickListener {

	
	private LoadingInfoView mLoadinglayout = null ;
	
	/**
	 * ListVeiew 适配器
	 * */
	private ArrayAdapter<String> mBrandListAdapter ;
	
	
	private ListView mBrandListView ;
	
	private RelativeLayout mContendBodyLayout;
	
	/**
	 * 网络错误提示
	 * */
	private LinearLayout mNetWorkPromptLayout ;
	
	
	/**
	 * One map per brand with keys brand_name and brand_id; the item click reads it by list
	 * position.
	 */
	private ArrayList<HashMap<String, String>> mBrandInfoList = new ArrayList<HashMap<String,String>>();
	
	/***
	 * 品牌名字合集
	 * */
	private ArrayList<String> mBrandNameList = new ArrayList<String>() ;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the category list layout, so views are found by that layout's ids.
		setContentView(R.layout.all_category_layout);
		initView() ;
		getBrandData() ;
	}

	
	
	private void initView()
	{
		findViewById(R.id.back).setOnClickListener(this) ;
		mLoadinglayout = (LoadingInfoView)findViewById(R.id.loading_layout) ;
		mLoadinglayout.init(StringConstants.LOADING) ;
		mBrandListView  = (ListView)findViewById(R.id.all_category_list) ;
		mContendBodyLayout = (RelativeLayout)findViewById(R.id.content_body) ;
		mNetWorkPromptLayout = (LinearLayout)findViewById(R.id.network_prompt) ;
		mNetWorkPromptLayout.setOnClickListener(this) ;
	}
	
	
	private void getBrandData() {
		// The request carries no brand parameter; brands are read from the brand_id facet of the
		// response.
		String flashApiUrl = StringConstants.API_HEAD
				+ "/api/fsearch_facet?";
		GetBrandTask getBrandTask = new GetBrandTask();
		getBrandTask.execute(flashApiUrl);
	}
	
	/***
	 * 设置品牌信息
	 * */
	private void setBrandListData(JSONObject info)
	{
		try {
			// A missing facet or brand_id key throws JSONException, which is only printed, so no
			// adapter is set.
			JSONArray brandArray = info.getJSONObject("facet").getJSONArray("brand_id") ;
			int length = brandArray.length() ;
			// With no brands, the no-result view replaces the list; the loop then runs zero times
			// and an empty adapter is still attached.
			if (length < 1) {
				findViewById(R.id.no_result_layout).setVisibility(View.VISIBLE) ;
				mBrandListView.setVisibility(View.GONE) ;
				
			}
			// mBrandInfoList and mBrandNameList are filled in step, so one list position indexes
			// both.
			for (int i = 0; i < length; i++) {
				JSONObject brandInfo = brandArray.getJSONObject(i) ;
				HashMap<String, String> infoMap = new HashMap<String, String>() ;
				String brandName = brandInfo.getString("display_name") ;
				String brandId = brandInfo.getString("brand_id") ;
				infoMap.put("brand_name", brandName) ;
				infoMap.put("brand_id", brandId) ;
				mBrandInfoList.add(infoMap) ;
				mBrandNameList.add(brandName) ;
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
		// The adapter wraps mBrandNameList, so rows show names in parsed order, and each row
		// position matches mBrandInfoList.
		mBrandListAdapter = new ArrayAdapter<String>(AllBrandActivity.this, android.R.layout.simple_list_item_1,mBrandNameList) ;
		mBrandListView.setAdapter(mBrandListAdapter);
		mBrandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				HashMap<String, String> brandInfo = mBrandInfoList.get(position) ;
				String brandId = brandInfo.get("brand_id") ;
				String brandName = brandInfo.get("brand_name") ;
				Intent intent = new Intent(AllBrandActivity.this,HomeActivity.class) ;
				// These extra keys are what the receiver reads; setResult goes to whichever
				// activity started this one for a result, whatever class the intent names.
				intent.putExtra("brand_id", brandId);
				intent.putExtra("brand_name", brandName);
				setResult(RESULT_OK, intent);
				finish() ;
			}
		});
	}
	
	
	
	/***
	 * 返回键设置
	 * */
	@Override
	public void onClick(View v) {
		switch (v.getId() ) {
		case R.id.back:
			finish() ;
			break;
		case R.id.network_prompt:
			// Retrying starts a new task with the same URL.
			getBrandData() ;
			break;
		}
	}
	
	
	class GetBrandTask extends AsyncTask<String, Integer, JSONObject>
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
			// The loading view is hidden in both outcomes before choosing between content and the
			// network prompt.
			mLoadinglayout.setVisibility(View.GONE) ;
			if (result != null) {
				mContendBodyLayout.setVisibility(View.VISIBLE) ;
				mNetWorkPromptLayout.setVisibility(View.GONE);
				setBrandListData(result) ;
			}else {
				mContendBodyLayout.setVisibility(View.GONE) ;
				mNetWorkPromptLayout.setVisibility(View.VISIBLE);
			}
			
			super.onPostExecute(result);
		}
		
	}
	
}

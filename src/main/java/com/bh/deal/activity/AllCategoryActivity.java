/*
 * Shows categories fetched from the facet search API and hands the tapped one back as the activity
 * result. onCreate binds the views and starts GetCategoryTask, which fetches JSON on a worker
 * thread. On the main thread, a non-null result shows the content and builds the list from the
 * browse_id facet; a null result shows the network prompt, which refetches when tapped. A tap sets
 * RESULT_OK with type_id and type_name extras and finishes, while back just finishes.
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

public class AllCategoryActivity extends Activity implements View.OnClickListener {

	
	private LoadingInfoView mLoadinglayout = null ;
	
	/**
	 * ListVeiew 适配器
	 * */
	private ArrayAdapter<String> mTypeListAdapter ;
	
	
	private ListView mTypeListView ;
	
	private RelativeLayout mContendBodyLayout;
	
	/**
	 * 网络错误提示
	 * */
	private LinearLayout mNetWorkPromptLayout ;
	
	
	/**
	 * One map per category with keys type_name and type_id, filled in step with mTypeNameList so a
	 * row position indexes both.
	 */
	private ArrayList<HashMap<String, String>> mTypeInfoList = new ArrayList<HashMap<String,String>>();
	
	/***
	 * 分类名字合集
	 * */
	private ArrayList<String> mTypeNameList = new ArrayList<String>() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.all_category_layout);
		// Bound and initialized before the task starts, because onPreExecute makes it visible.
		mLoadinglayout = (LoadingInfoView)findViewById(R.id.loading_layout) ;
		mLoadinglayout.init(StringConstants.LOADING) ;
		initView() ;
		getCategory() ;
	}

	
	
	private void initView()
	{
		findViewById(R.id.back).setOnClickListener(this) ;
		mTypeListView  = (ListView)findViewById(R.id.all_category_list) ;
		mContendBodyLayout = (RelativeLayout)findViewById(R.id.content_body) ;
		mNetWorkPromptLayout = (LinearLayout)findViewById(R.id.network_prompt) ;
		mNetWorkPromptLayout.setOnClickListener(this) ;
	}
	
	
	private void getCategory() {
		// The same facet endpoint serves the brand and store screens; this one reads the browse_id
		// facet.
		String flashApiUrl = StringConstants.API_HEAD
				+ "/api/fsearch_facet?";
		GetCategoryTask getCategoryTask = new GetCategoryTask();
		getCategoryTask.execute(flashApiUrl);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish() ;
			break;
		case R.id.network_prompt:
			getCategory() ;
			break;
		default:
			break;
		}
	}
	
	
	/***
	 * 设置分类信息
	 * */
	private void setCategoryListData(JSONObject info)
	{
		try {
			// A missing facet or browse_id key throws JSONException, which is only printed, so no
			// adapter is set.
			JSONArray typeArray = info.getJSONObject("facet").getJSONArray("browse_id") ;
			int length = typeArray.length() ;
			// An empty array simply gives an empty list; this screen has no no-result view.
			for (int i = 0; i < length; i++) {
				JSONObject typeInfo = typeArray.getJSONObject(i) ;
				HashMap<String, String> infoMap = new HashMap<String, String>() ;
				String typeName = typeInfo.getString("display_name") ;
				// The returned id comes from the entry's name field, not an id key, while the row
				// shows display_name.
				String typeId = typeInfo.getString("name") ;
				infoMap.put("type_name", typeName) ;
				infoMap.put("type_id", typeId) ;
				mTypeInfoList.add(infoMap) ;
				mTypeNameList.add(typeName) ;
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
		// The adapter wraps mTypeNameList, so row order is parse order.
		mTypeListAdapter = new ArrayAdapter<String>(AllCategoryActivity.this, android.R.layout.simple_list_item_1,mTypeNameList) ;
		mTypeListView.setAdapter(mTypeListAdapter);
		mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				HashMap<String, String> typeInfo = mTypeInfoList.get(position) ;
				String typeId = typeInfo.get("type_id") ;
				String typeName = typeInfo.get("type_name") ;
				Intent intent = new Intent(AllCategoryActivity.this,HomeActivity.class) ;
				// The receiver reads these keys; setResult delivers them to whichever activity
				// started this one for a result.
				intent.putExtra("type_id", typeId);
				intent.putExtra("type_name", typeName);
				setResult(RESULT_OK, intent);
				finish() ;
			}
		});
	}
	
	
	
	class GetCategoryTask extends AsyncTask<String, Integer, JSONObject>
	{
		@Override
		protected void onPreExecute() {
			mLoadinglayout.setVisibility(View.VISIBLE) ;
			super.onPreExecute();
		}
		
		
		@Override
		protected JSONObject doInBackground(String... params) {
			// Runs on a worker thread; a null from NetWorkUtil.doGet means the fetch failed.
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
				setCategoryListData(result) ;
			}else {
				mContendBodyLayout.setVisibility(View.GONE) ;
				mNetWorkPromptLayout.setVisibility(View.VISIBLE);
			}
			
			super.onPostExecute(result);
		}
		
	}
	
}

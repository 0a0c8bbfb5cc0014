/*
 * Shows the user's saved items in a paged grid. onCreate sets the list endpoint, and startTask
 * resets the paging state and fetches the first page with DownloadTask. setResult computes the
 * page count and installs the adapter and a scroll listener. That listener requests further pages
 * with GetMoreInfoTask, which appends to mResourceList and refreshes the grid. The counters
 * mStart, page, currentPage and apiCount keep one page request in flight at a time. Tapping an
 * item builds a product API URL and opens ProductActivity.
 */
package com.bh.deal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;
import com.bh.deal.view.LoadingInfoView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionResultActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private String  mListResultExecuteString;
    private GridView mGridView;
    private CollectionGridViewAdapter mGridViewAdapter;
    private ArrayList<HashMap<String, String>> mResourceList = new ArrayList<HashMap<String, String>>();
    /**
     * Used as result_type for items whose JSON lacks one.
     */
    private String mCollectionType;
    /**
     * Page size sent as limit and used to derive the page count.
     */
    private static final int LIMIT = 12;
    /**
     * mStart is the offset of the next request and page is the total page count. currentPage
     * counts the responses handled and apiCount counts the requests made. Another page may be
     * requested only while apiCount equals currentPage.
     */
    private int mStart = 0;
    private int mTotal = 0;
    private int page = 0;
    private int currentPage = 0;
    private int apiCount = 1;
    private String	mInfoUrlString = "";
    private LoadingInfoView mLoadinglayout = null;

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collection_result_layout);
		initView();
		mInfoUrlString = StringConstants.API_HEAD + "/api/user/get_list_item?";
		startTask(mInfoUrlString);
	}
    
    private void initView()
    {
    	mGridView = (GridView)findViewById(R.id.collection_gridview);
    	mLoadinglayout = (LoadingInfoView)findViewById(R.id.loading_layout);
    	mLoadinglayout.init(StringConstants.LOADING);
    	findViewById(R.id.back).setOnClickListener(this);
    }
    
	/**
	 * Clears the list and resets the counters, so every call restarts at offset 0 with
	 * "&limit=12&start=0" before signing.
	 */
	private void startTask(String url) {
		mResourceList.clear();
		mStart = 0;
		apiCount = 1;
		currentPage = 0;
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		sb.append("&thumbnails=220");
		sb.append("&limit="+LIMIT+"&start="+mStart);
		sb.append(Utils.addLogInfo());
		mListResultExecuteString = Utils.createSignature(sb.toString());
		System.out.println("Get collection data is --->>> "
				+ mListResultExecuteString);
		getCollectionData();
	}
	
	/**
	 * Reuses the last signed string, so the retry prompt repeats whichever request was built last.
	 */
	private void getCollectionData() {
		DownloadTask dTask = new DownloadTask();
		dTask.execute(mListResultExecuteString);
	}

	protected void onResume() {
		super.onResume();
	}
	
	class DownloadTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			mLoadinglayout.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				mLoadinglayout.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				// A null result means the fetch failed; the retry prompt then replaces the
				// content, and tapping it calls getCollectionData through onClick.
				if (result != null) {
					findViewById(R.id.content_body).setVisibility(View.VISIBLE);
					findViewById(R.id.network_prompt).setVisibility(
							View.GONE);
					setResult(result);
				} else {
					findViewById(R.id.content_body).setVisibility(View.GONE);
					findViewById(R.id.network_prompt).setVisibility(
							View.VISIBLE);
					findViewById(R.id.network_prompt).setOnClickListener(
							CollectionResultActivity.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * currentPage is raised before any check, so an empty or failed response still counts as
	 * answered and unblocks the next page request.
	 */
	private void setListData(JSONObject jsonObject)
	{
		currentPage ++;
		if (jsonObject == null || !jsonObject.has("results"))
			return;

		try
		{
			// A results value that is empty or the text "null" ends parsing and leaves the list
			// unchanged.
			if(jsonObject.getString("results").equals("")
					|| jsonObject.getString("results").equals("null"))
				return;
					
			JSONArray array = jsonObject.getJSONArray("results");
			int length = array.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject jsonItem = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				if(jsonItem.has("result_type"))
				{
					map.put("result_type", jsonItem.getString("result_type"));
				}
				else
				{
					map.put("result_type", mCollectionType);
				}
				// store_id and sku are always stored, as "" when missing or null, because
				// jumpToSku tests them to choose its query.
				if(jsonItem.has("store_id") && !jsonItem.getString("store_id").equals("null"))
				{
					map.put("store_id", jsonItem.getString("store_id"));
				}
				else
				{
					map.put("store_id", "");
				}
				if(jsonItem.has("sku") && !jsonItem.getString("sku").equals("null"))
				{
					map.put("sku", jsonItem.getString("sku"));
				}
				else
				{
					map.put("sku", "");
				}
				if(jsonItem.has("spid") && !jsonItem.getString("spid").equals("null"))
					map.put("spid", jsonItem.getString("spid"));
				
				if (jsonItem.has("image_url"))
					map.put("image_url", jsonItem.getString("image_url"));
				
				if (jsonItem.has("name"))
					map.put("name", jsonItem.getString("name"));
				
				if (jsonItem.has("price"))
					map.put("price", jsonItem.getString("price"));
				
				if (jsonItem.has("save_count"))
					map.put("save_count", jsonItem.getString("save_count"));
				
				// Stored under different keys: save_time as "date" and value as "gtin".
				if (jsonItem.has("save_time"))
					map.put("date", jsonItem.getString("save_time"));
				
				if (jsonItem.has("value"))
					map.put("gtin", jsonItem.getString("value"));
				if (jsonItem.has("url"))
					map.put("url", jsonItem.getString("url"));
				    
				mResourceList.add(map);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Example: total_row 25 with LIMIT 12 gives 25 / 12 = 2, plus one for the remainder 1, so page
	 * = 3; a total of 24 gives exactly 2.
	 */
	private void setResult(JSONObject jsonObject) throws JSONException
	{
		String totalCount;
		if(jsonObject.has("total_row"))
		{
			totalCount = jsonObject.getString("total_row");
			if (totalCount != null && !totalCount.equals("") && !totalCount.equals("null"))
			{
				mTotal = Integer.parseInt(totalCount);
				page = mTotal / LIMIT;
				int y = mTotal % LIMIT;
				if(y>0){
					page++;
				}
			}
		}
		setListData(jsonObject);
		if (mResourceList.size() > 0)
		{
			// The adapter wraps mResourceList itself, so later pages appended by setListData
			// appear after notifyDataSetChanged without a new adapter.
			mGridViewAdapter = new CollectionGridViewAdapter(this, mResourceList);
			mGridView.setAdapter(mGridViewAdapter);
			mGridView.setOnItemClickListener(this);
			mGridView.setVisibility(View.VISIBLE);
			findViewById(R.id.no_result).setVisibility(View.GONE);
			mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
			{

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{

					// load the next page once the last item is visible and no request is pending
					if (page > currentPage && apiCount == currentPage)
					{
						// Trace: after the first page, currentPage = apiCount = 1. Reaching the
						// last cell with page 3 sets mStart to 12 and apiCount to 2, which blocks
						// new requests until setListData raises currentPage to 2.
						if (view.getLastVisiblePosition() == view.getCount() - 1)
						{
							mStart = mStart+LIMIT;
							apiCount ++;
							getMoreInfoTask(mInfoUrlString);
						}
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
				}
			});
		}
		else
		{
			mGridView.setVisibility(View.GONE);
			findViewById(R.id.no_result).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the same query as startTask, but with the advanced mStart and without clearing the
	 * list or counters.
	 */
	private void getMoreInfoTask(String url)
	{

		StringBuffer sb = new StringBuffer();
		sb.append(url);
		sb.append("&thumbnails=220");
		sb.append("&limit="+LIMIT+"&start="+mStart);
		sb.append(Utils.addLogInfo());
		mListResultExecuteString = Utils.createSignature(sb.toString());
		GetMoreInfoTask dTask = new GetMoreInfoTask();
		dTask.execute(mListResultExecuteString);
	}
	
	/**
	 * Counts the response and refreshes the grid; it is only reached after setResult has created
	 * the adapter.
	 */
	private void setMoreData(JSONObject jsonObject){
		setListData(jsonObject);
		mGridViewAdapter.notifyDataSetChanged();
	}
	
	class GetMoreInfoTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			setMoreData(result);
			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		jumpToSku(position);
	}
	
	/**
	 * Uses store_id and sku when both are non-empty, otherwise spid; if spid was never stored, the
	 * query carries the text "null".
	 */
	private void jumpToSku(int position) {
		Intent skuIntent;
		StringBuffer apiBuffer = new StringBuffer();
		apiBuffer.append("http://api.deals.example/api/sku?");
		String storeId = mResourceList.get(position).get("store_id");
		String sku = mResourceList.get(position).get("sku");
		if (storeId != null && !storeId.equals("") && sku != null && !sku.equals("")) {
			apiBuffer.append("store_id=" + storeId);
			apiBuffer.append("&sku=" + sku);
		} else {
			apiBuffer.append("spid="+mResourceList.get(position).get("spid"));
		}
		skuIntent = new Intent(this, ProductActivity.class);
		skuIntent.putExtra("api_url", apiBuffer.toString());
		startActivity(skuIntent);
	}

	@Override
	public void onClick(View v) {
		// network_prompt retries the last request; back closes the screen.
		switch (v.getId()) {
		case R.id.network_prompt:
			getCollectionData();
			break;
		case R.id.back:
			finish();
			break;
		}

	}
	
	protected void onDestroy()
	{
		super.onDestroy();
	}
}

/*
 * Shows a paged list of deals from an API address passed in the launching Intent. onCreate reads
 * that address and a title, builds the views and starts GetDataTask for the first page of ten. Its
 * response sets the header, the total page count and the first rows. Scrolling to the end of the
 * list starts GetMoreDataTask for the next offset, and its rows are appended to the shared
 * mResourceList and shown through the same adapter. The fields mStart, currentPage, page and
 * apiCount together decide when another page may be requested, and tapping a row opens ShopWebView
 * for that row's store_id and spid.
 */
package com.bh.deal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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
import com.bh.deal.view.LoadingInfoView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductMoreActivity extends Activity implements View.OnClickListener{
    
    /**
     * Page size: sent as the limit parameter, added to mStart for each further page, and used to
     * turn result_count into a page count.
     */
    private static final int limit = 10;
    
	private ListView mFlashListView = null;
	
	private LoadingInfoView mLoadinglayout = null;
	private LinearLayout mContendBodyLayout = null;
	private LinearLayout mNetWorkPromptLayout = null;
	
	private FlashViewAdapter mGridViewAdapter  = null;
	private LinearLayout mNoResultLayout = null;
	
	private TextView mCategoryTypeTextView = null;
	private TextView mDealNumsTextView = null;
	
	/**
	 * Rows for the adapter, one map per result; every page is appended here and the list is never
	 * cleared.
	 */
	private ArrayList<HashMap<String, String>> mResourceList = new 
	                                             ArrayList<HashMap<String, String>>();
	
	private View mFooterView = null;
	
	/**
	 * Offset of the next request; it grows by limit before each extra page and is rolled back if
	 * that request returns null.
	 */
	private int mStart = 0;
	/**
	 * Number of responses parsed by getResList, counting ones whose results array is empty.
	 */
	private int currentPage = 0;
	/**
	 * Total number of pages, rounded up from result_count in setResult.
	 */
	private int page = 0;
	/**
	 * Number of pages requested so far; while a page request is pending it runs one ahead of
	 * currentPage, which blocks further requests.
	 */
	private int apiCount = 1;
	
	private String mApiUrl = "";
	private String mTypeName = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product_more_layout);
        
        mApiUrl = getIntent().getStringExtra("api_url");
        mTypeName = getIntent().getStringExtra("type_name");
        
        initView();
        getData();
    }
    
    private void initView(){
    	mLoadinglayout = (LoadingInfoView)findViewById(R.id.loading_layout);
    	mLoadinglayout.init(StringConstants.LOADING);
    	
    	mContendBodyLayout = (LinearLayout)findViewById(R.id.content_body);
    	mNetWorkPromptLayout = (LinearLayout)findViewById(R.id.network_prompt);
    	
    	findViewById(R.id.back).setOnClickListener(this);
    	
    	mFlashListView = (ListView) findViewById(R.id.flash_listview);

    	mFooterView = getLayoutInflater().inflate(R.layout.listview_footer, null); 

    	// Not selectable, so a tap on the loading row opens nothing.
    	mFlashListView.addFooterView(mFooterView, null, false);
    	
    	mNoResultLayout = (LinearLayout)findViewById(R.id.no_result_layout);
    	
    	mCategoryTypeTextView = (TextView)findViewById(R.id.category_type);
    	
    	mDealNumsTextView = (TextView)findViewById(R.id.deals_num);
    }
    
    private void getData(){
    	String executeApi = getFlashApi();
		
		GetDataTask getDataTask = new GetDataTask();
		getDataTask.execute(executeApi);
    }
    
    private String getFlashApi(){
    	StringBuffer flashApiUrl = new StringBuffer();
    	flashApiUrl.append(mApiUrl);
    	// The query is the passed address, a thumbnail size of 400, the parameters from
    	// Utils.addLogInfo, then limit and the current start, e.g. start=20 for the third page.
    	flashApiUrl.append("&thumbnails=" + 400);
    	flashApiUrl.append(Utils.addLogInfo());    	
    	
    	StringBuffer limitbuff = new StringBuffer();
    	limitbuff.append("&limit=" + limit + "&start=" + mStart);
    	
    	String executeApi = flashApiUrl.toString() + limitbuff.toString();
    	
    	return executeApi;
    }
    
    class GetDataTask extends AsyncTask<String, Integer, JSONObject>{

    	@Override
    	protected void onPreExecute() {
    		mContendBodyLayout.setVisibility(View.GONE);
    		mLoadinglayout.setVisibility(View.VISIBLE);
    		
    		super.onPreExecute();
    	}
    	
		@Override
		protected JSONObject doInBackground(String... params) {
			System.out.println("Get data task is ---->> " + params[0]);
			return NetWorkUtil.doGet(params[0]);
		}
		
    	@Override
    	protected void onPostExecute(JSONObject result) {
    		mLoadinglayout.setVisibility(View.GONE);

    		// A null result means the request failed; the network prompt replaces the content and
    		// no retry is made.
    		if(result != null){
    			mContendBodyLayout.setVisibility(View.VISIBLE);
    			mNetWorkPromptLayout.setVisibility(View.GONE);
    			setResult(result);
    		}else{
    			mContendBodyLayout.setVisibility(View.GONE);
    			mNetWorkPromptLayout.setVisibility(View.VISIBLE);
    		}
    		
    		super.onPostExecute(result);
    	}
    }
    
    public void setResult(JSONObject jsonObject){
    	String count = "";
    	try {
			count = jsonObject.getString("result_count");
			
			// A missing-value marker or an empty count is treated as zero rows.
			if(count == null || count.equals("null") || count.equals("")) count = "0";
			
			// Rounds up to whole pages: a count of 25 gives 25/10 = 2 with remainder 5, so page
			// becomes 3.
			page = (Integer.parseInt(count)/limit);  
	    	int num = Integer.parseInt(count)%limit;
	    	if(num > 0) page++;
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
    	
    	// Only a count of exactly "0" shows the no-result layout; any other value, including an
    	// empty count left by a JSONException above, goes on to fill the list.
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
    	mCategoryTypeTextView.setText(mTypeName);
    	mDealNumsTextView.setText("(" + count + " deals)");
    }
    
    private void initListView(){
    	mGridViewAdapter = new FlashViewAdapter(ProductMoreActivity.this, mResourceList);
    	
    	mFlashListView.setAdapter(mGridViewAdapter);
    	
    	// With one page or fewer no further load can happen, so the loading footer is removed for
    	// good.
    	if(page <= 1) mFlashListView.removeFooterView(mFooterView);
    	
    	mFlashListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// The footer was added as not selectable, so position indexes a data row in
				// mResourceList.
				HashMap<String, String> info = mResourceList.get(position);
				
				String spid = info.get("spid");
				String storeId = info.get("store_id");
				
				// A store_id or spid that was left out of the map makes get return null, and
				// string concatenation then writes the text null into the URL.
				String shopUrl = StringConstants.API_HEAD + "/url3?store_id=" + storeId + "&spid=" + spid;
				
				Intent shoppingIntent = new Intent(ProductMoreActivity.this, ShopWebView.class);
				shoppingIntent.putExtra("url", shopUrl);
				startActivity(shoppingIntent);				
			}
    		
    	});
    	
    	mFlashListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				String executeApi = "";
				
		    	// Loads the next page only when more pages exist, no request is pending and the
		    	// last position (the footer, while it is present) is visible. After the first
		    	// page, currentPage and apiCount are both 1; this call raises apiCount to 2, which
		    	// stops further triggers until getResList raises currentPage to 2.
		    	if(page > currentPage && apiCount == currentPage && view.getLastVisiblePosition() == (view.getCount() - 1)){
		    		
		    		mStart = mStart + limit;
		    		
		    		apiCount++;
		    		
		    		executeApi = getFlashApi();
		    		
		    		GetMoreDataTask dTask1 = new GetMoreDataTask();
		    		dTask1.execute(executeApi);
		    	}				
			}
    	});
    }

    private void getResList(JSONObject jsonObject){
    	if(jsonObject.has("results")){
    		try {
				JSONArray resArray = jsonObject.getJSONArray("results");
				
				// This response is counted even when results is empty, which is what lets apiCount
				// and currentPage match again after a load.
				if(resArray.length() >=0 ){

					currentPage++;
					
					for(int i = 0; i < resArray.length(); i++){
						JSONObject item = resArray.getJSONObject(i);
						
						HashMap<String, String> map = new HashMap<String, String>();
						
						if(item.has("api_url")){
							// Asks for a larger thumbnail in the item's own API address by
							// swapping the value 250 for 600.
							String api = item.getString("api_url").replace("&thumbnails=250&", "&thumbnails=600&");
							map.put("api_url", api);
						}else{
							map.put("api_url", "");
						}
						
						if(item.has("image_url")){
							map.put("image_url", item.getString("image_url"));
						}else{
							map.put("image_url", "");
						}
						
						if(item.has("name")){
							map.put("name", item.getString("name"));
						}else{
							map.put("name", "");
						}
						
						if(item.has("list_price")){
							map.put("list_price", item.getString("list_price"));
						}else{
							map.put("list_price", "0.0");
						}
						
						if(item.has("price")){
							map.put("price", item.getString("price"));
						}else{
							map.put("price", "0.0");
						}
						
						if(item.has("discount_percent")){
							map.put("discount_percent", item.getString("discount_percent"));
						}else{
							map.put("discount_percent", "0.0");
						}
						
						if(item.has("quantity_sold")){
							// The sold quantity is stored under the key volume.
							map.put("volume", item.getString("quantity_sold"));
						}else{
							map.put("volume", "0");
						}
						
						// store_id and spid get no default: they are left out when absent or when
						// they hold the literal string null.
						if(item.has("store_id") && !item.getString("store_id").equals("null")){
							map.put("store_id", item.getString("store_id"));
						}
						
						if(item.has("spid") && !item.getString("spid").equals("null")){
							map.put("spid", item.getString("spid"));
						}					
						
						mResourceList.add(map);
					}
				}
			
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    }
    
    /**
     * Relies on initListView having created mGridViewAdapter. This holds because only the scroll
     * listener set there starts GetMoreDataTask.
     */
    public void getMoreResult(JSONObject jsonObject){
    	getResList(jsonObject);
    	
    	mGridViewAdapter.notifyDataSetChanged();
    }    
    
	class GetMoreDataTask extends AsyncTask<String, Integer, JSONObject>{
		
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
			
			if(result != null){
				getMoreResult(result);
			}else{
				PhoneUtils.showBottomToast(StringConstants.NETWORK_CONNECTION_PROMPT);
				// Undoes the offset and request count set by the scroll listener, so the same page
				// is requested again on the next scroll to the end.
				mStart = mStart - limit;
				apiCount--;
			}
			
			// The footer is hidden whether the load succeeded or failed.
			mFooterView.setVisibility(View.GONE);
			
			super.onPostExecute(result);
		}
		
	}
    
	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.back:
    		finish();
    		break;

    	default:
    		break;
    	}		
	}    
}

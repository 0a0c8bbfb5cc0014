/*
 * Shows one product's detail page and lets the user move from it to related products. onCreate
 * reads an API URL from the launching intent, and a background task fetches it and hands the JSON
 * to setProductInfo. setProductInfo fills the image, price and name and records the browse, store
 * and brand ids and names. getRelatedProduct then starts one search per usable id, and each search
 * fills a section of up to three slots. Tapping a slot puts that item's api_url into mApiString
 * and reloads this same activity, a "more" link opens ProductMoreActivity, and the shopping button
 * opens ShopWebView with mShoppingUrl.
 */
package com.bh.deal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.imageloader.ImageLoader;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;
import com.bh.deal.view.LoadingInfoView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles only the back and shopping buttons itself; clicks in the related sections go to
 * TypeClick, StoreClick and BrandClick, which share this activity's fields.
 */
public class ProductActivity extends Activity implements android.view.View.OnClickListener {
	/**
	 * Created in onCreate and used for the main product image and for every related slot image.
	 */
	public ImageLoader mImageLoader;
	private TextView mPriceTextView;
	private TextView mProductNameTextView;
	private ImageView mProductImageView;
	/**
	 * Shown in place of mContentBodyLayout while the main product request runs.
	 */
	private LoadingInfoView mLoadinglayout=null;
	/**
	 * Is "" while the product shown has no spid, and the shopping button then passes "" on.
	 */
	private String mShoppingUrl="";
	/**
	 * Parsed results of the browse-id search. TypeClick reads entries 0 to 2 by slot position, and
	 * a slot is made visible only when the list has an entry for it.
	 */
	private ArrayList<HashMap<String,String>> mTypeRelatedList = new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String,String>> mStoreRelatedList = new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String,String>> mBrandRelatedList = new ArrayList<HashMap<String,String>>();
	private ScrollView mContentBodyLayout;
	/**
	 * These ids and names start as "" and are reset by setProductInfo. getRelatedProduct treats
	 * null, "" and the literal text "null" as no id.
	 */
	private String mBrowseId ="";
	private String mStoreId="";
	private String mBrandId="";
	private String mBrowseName="";
	private String mStoreName="";
	private String mBrandName="";
	
	/**
	 * URL of the product being shown: taken from the intent at first, then replaced by each
	 * related slot tap before getProductInfo runs again.
	 */
	private String mApiString="";
	/**
	 * Read once; "small" makes the related searches ask for thumbnails=100, and any other value
	 * asks for 200.
	 */
	private String mLoadImageType="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts requestWindowFeature only before the content view is set, so this must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_layout);
		mImageLoader = new ImageLoader(this); 
		mApiString = getIntent().getStringExtra("api_url");
		mLoadImageType = Utils.getLoadImageType();
		// initView must run before getProductInfo, because the task's onPreExecute uses
		// mContentBodyLayout and mLoadinglayout, which it looks up.
		initView();
 		getProductInfo();
	}
	
	private void initView(){
		findViewById(R.id.back).setOnClickListener(this);
		mProductImageView = (ImageView) findViewById(R.id.product_image);
		mPriceTextView = (TextView) findViewById(R.id.price);
		mProductNameTextView = (TextView) findViewById(R.id.product_name);
		mContentBodyLayout = (ScrollView) findViewById(R.id.content_body);
		mLoadinglayout = (LoadingInfoView) findViewById(R.id.loading_layout);
		mLoadinglayout.init(StringConstants.LOADING);
		findViewById(R.id.goshopping).setOnClickListener(this);
	}
	
	/**
	 * Adds the Utils.addLogInfo() suffix to mApiString and starts a new fetch. It runs both at
	 * startup and on every related slot tap.
	 */
	private void getProductInfo(){
		StringBuffer apiUrl=new StringBuffer();
		apiUrl.append(mApiString);
		apiUrl.append(Utils.addLogInfo());
		String executeApi=apiUrl.toString();
		GetProductInfoTask dTask = new GetProductInfoTask();
		dTask.execute(executeApi);
	}
	
	/**
	 * Starts each search only when its id is usable and sets that section's title first. Sections
	 * stay hidden, as setProductInfo left them, until their results arrive.
	 */
	private void getRelatedProduct(String browseName,String storeName,String brandName){
		if(mBrowseId!=null&&!mBrowseId.equals("")&&!mBrowseId.equals("null")){
			((TextView)findViewById(R.id.type_name)).setText(browseName);
			getTypeRelatedProduct();
		}
		if(mStoreId!=null&&!mStoreId.equals("")&&!mStoreId.equals("null")){
			((TextView)findViewById(R.id.store_name)).setText(storeName);
			getStoreRelatedProduct();
		}
		if(mBrandId!=null&&!mBrandId.equals("")&&!mBrandId.equals("null")){
			((TextView)findViewById(R.id.brand_name)).setText(brandName);
			getBrandRelatedProduct();
		}
	}
	
	/**
	 * For browse_id 12 and type "small" this requests API_HEAD +
	 * "/api/fsearch?browse_id=12&thumbnails=100".
	 */
	private void getTypeRelatedProduct(){
		StringBuffer apiBuffer = new StringBuffer();
		apiBuffer.append(StringConstants.API_HEAD+"/api/fsearch?");
		apiBuffer.append("browse_id="+this.mBrowseId);
		if(mLoadImageType.equals("small")){
			apiBuffer.append("&thumbnails=100");
		}else{
			apiBuffer.append("&thumbnails=200");
		}
		String executeUrl = apiBuffer.toString();
		GetSameTypeProduct getSameTypeProduct= new GetSameTypeProduct();
		getSameTypeProduct.execute(executeUrl);
	}
	
    /**
     * Same pattern as the browse search, keyed by store_id.
     */
    private void getStoreRelatedProduct(){
		StringBuffer apiBuffer = new StringBuffer();
		apiBuffer.append(StringConstants.API_HEAD+"/api/fsearch?");
		apiBuffer.append("store_id="+this.mStoreId);
		if(mLoadImageType.equals("small")){
			apiBuffer.append("&thumbnails=100");
		}else{
			apiBuffer.append("&thumbnails=200");
		}
		String executeUrl = apiBuffer.toString();
		GetStoreRelatedTask getStoreRelatedTask= new GetStoreRelatedTask();
		getStoreRelatedTask.execute(executeUrl);
	}
    
    /**
     * Same pattern as the browse search, keyed by brand_id.
     */
    private void getBrandRelatedProduct(){
		StringBuffer apiBuffer = new StringBuffer();
		apiBuffer.append(StringConstants.API_HEAD+"/api/fsearch?");
		apiBuffer.append("brand_id="+this.mBrandId);
		if(mLoadImageType.equals("small")){
			apiBuffer.append("&thumbnails=100");
		}else{
			apiBuffer.append("&thumbnails=200");
		}
		String executeUrl = apiBuffer.toString();
		GetBrandRelatedTask getBrandRelatedTask= new GetBrandRelatedTask();
		getBrandRelatedTask.execute(executeUrl);
	}
    
	/**
	 * Hides the content and shows the loading view while the request runs. On a null result
	 * setProductInfo is skipped, so whatever product was shown before stays visible once loading
	 * is hidden again.
	 */
	class GetProductInfoTask extends AsyncTask<String,Integer,JSONObject>{
		
		protected void onPreExecute(){
			mContentBodyLayout.setVisibility(View.GONE);
			mLoadinglayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			//GET Task
			return NetWorkUtil.doGet(params[0]);
		}
		
	    protected void onPostExecute(JSONObject result){
	    	if(result!=null){
	    		setProductInfo(result);
	    	}
	    	mLoadinglayout.setVisibility(View.GONE);
    		mContentBodyLayout.setVisibility(View.VISIBLE);
	    	super.onPostExecute(result);
	    }	
	}
	
	/**
	 * The related-search tasks leave the loading view alone. A null result leaves their section
	 * hidden.
	 */
	class GetStoreRelatedTask extends AsyncTask<String,Integer,JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			//GET Task
			return NetWorkUtil.doGet(params[0]);
		}
		
	    protected void onPostExecute(JSONObject result){
	    	if(result!=null){
	    		setStoreRelatedInfo(result);
	    	}
	    	super.onPostExecute(result);
	    }	
	}
	
	class GetSameTypeProduct extends AsyncTask<String,Integer,JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			//GET Task
			return NetWorkUtil.doGet(params[0]);
		}
		
	    protected void onPostExecute(JSONObject result){
	    	if(result!=null){
	    		setSameTypeProductResult(result);
	    	}
	    	super.onPostExecute(result);
	    }	
	}
	
	class GetBrandRelatedTask extends AsyncTask<String, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			//GET Task
			return NetWorkUtil.doGet(params[0]);
		}
		
	    protected void onPostExecute(JSONObject result){
	    	if(result!=null){
	    		setBrandRelatedInfo(result);
	    	}
	    	super.onPostExecute(result);
	    }	
	}
	
	/**
	 * Reads the "info" object. If it is missing, the JSONException is caught before anything is
	 * reset. Image, price and name are not cleared, so a key absent from a new product keeps the
	 * previous product's value on screen.
	 */
	public void setProductInfo(JSONObject jsonObject){
		JSONObject skuInfo;
		try {
			skuInfo = jsonObject.getJSONObject("info");
			// A product shown before leaves no URL, id, name or related section to this one.
			mShoppingUrl="";
			mBrowseId=mStoreId=mBrandId=mBrowseName=mStoreName=mBrandName="";
			findViewById(R.id.type_related_layout).setVisibility(View.GONE);
			findViewById(R.id.store_related_layout).setVisibility(View.GONE);
			findViewById(R.id.brand_related_layout).setVisibility(View.GONE);
			if(skuInfo.has("image_url")){
				String imageUrl = skuInfo.getString("image_url");
				mImageLoader.DisplayImage(imageUrl, mProductImageView);
			}
			if(skuInfo.has("price")){
				String price= skuInfo.getString("price");
				
				mPriceTextView.setText(StringConstants.CURRENCY_SYMBOL+price);
			}
			if(skuInfo.has("name")){
				String name= skuInfo.getString("name");
				mProductNameTextView.setText(name);
			}
			// With store_id 7 and spid 99 this gives API_HEAD + "/url3?store_id=7&spid=99". It
			// reads store_id here as well, inside the spid check.
			if(skuInfo.has("spid")){
				String spid= skuInfo.getString("spid");
				String storeId = skuInfo.getString("store_id");
				mShoppingUrl = StringConstants.API_HEAD+"/url3?store_id="+storeId+"&spid="+spid;
			}
			if(skuInfo.has("store_id")){
				mStoreId = skuInfo.getString("store_id");
			}
			if(skuInfo.has("browse_id")){
				mBrowseId = skuInfo.getString("browse_id");
			}
			if(skuInfo.has("brand_id")){
				mBrandId = skuInfo.getString("brand_id");
			}
			if(skuInfo.has("store_name")){
				mStoreName = skuInfo.getString("store_name");
			}
			if(skuInfo.has("browse_name")){
				mBrowseName = skuInfo.getString("browse_name");
			}
			if(skuInfo.has("brand_name")){
				mBrandName = skuInfo.getString("brand_name");
			}
			// Must follow the reads above, because getRelatedProduct checks the id fields these
			// lines set.
			getRelatedProduct(mBrowseName,mStoreName,mBrandName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces mBrandRelatedList before the slots are filled, so BrandClick's index for each slot
	 * points into the same results. With zero results nothing changes and the section stays
	 * hidden.
	 */
	private void setBrandRelatedInfo(JSONObject result){
		mBrandRelatedList = getResList(result);
		int length = mBrandRelatedList.size();

		if(length>0){
			// Only three fixed slots exist. Five results fill all three and show the "more" link;
			// two results fill two and hide the third, which a product shown before may have filled.
			findViewById(R.id.brand_more).setVisibility(length>3?View.VISIBLE:View.GONE);
			if(length>3){
				length=3;
				// The "more" listener is attached only when there are more than three results, the
				// same case in which the link is shown.
				findViewById(R.id.brand_more).setOnClickListener(new BrandClick());
			}
			findViewById(R.id.brand_related_layout).setVisibility(View.VISIBLE);
			Integer[] layoutIds = {R.id.brand_item1_layout,R.id.brand_item2_layout,R.id.brand_item3_layout};
			Integer[] imageIds = {R.id.brand_item1_image,R.id.brand_item2_image,R.id.brand_item3_image};
			Integer[] priceIds = {R.id.brand_item1_price,R.id.brand_item2_price,R.id.brand_item3_price};
			Integer[] nameIds = {R.id.brand_item1_name,R.id.brand_item2_name,R.id.brand_item3_name};
			
			HashMap<String,String> info;
			for(int i=0;i<length;i++){
				findViewById(layoutIds[i]).setVisibility(View.VISIBLE);
				// BrandClick tells slots apart by view id, so one class serves every slot and the
				// "more" link.
				findViewById(layoutIds[i]).setOnClickListener(new BrandClick());
				info = mBrandRelatedList.get(i);
				String imageUrl = info.get("image_url");
				String name = info.get("name");
				String price = info.get("price");
				ImageView image = (ImageView) findViewById(imageIds[i]);
				image.setVisibility(View.VISIBLE);			
				mImageLoader.DisplayImage(imageUrl, image);
				TextView priceTextView = (TextView) findViewById(priceIds[i]);
				priceTextView.setText(StringConstants.CURRENCY_SYMBOL+price);
				priceTextView.setVisibility(View.VISIBLE);
				
				TextView nameTextView = (TextView) findViewById(nameIds[i]);
				nameTextView.setText(name);
				nameTextView.setVisibility(View.VISIBLE);
			}	
			// Hides the slots past the last result. With one result, slots 2 and 3 are hidden.
			for(int i=length;i<3;i++){
				findViewById(layoutIds[i]).setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * Works like setBrandRelatedInfo, but for the store search, StoreClick and the store_* views.
	 */
	private void setStoreRelatedInfo(JSONObject result){
		mStoreRelatedList = getResList(result);
		int length = mStoreRelatedList.size();

		if(length>0){
			findViewById(R.id.store_more).setVisibility(length>3?View.VISIBLE:View.GONE);
			if(length>3){
				findViewById(R.id.store_more).setOnClickListener(new StoreClick());
				length=3;
			}
			findViewById(R.id.store_related_layout).setVisibility(View.VISIBLE);
			Integer[] layoutIds = {R.id.store_item1_layout,R.id.store_item2_layout,R.id.store_item3_layout};
			Integer[] imageIds = {R.id.store_item1_image,R.id.store_item2_image,R.id.store_item3_image};
			Integer[] priceIds = {R.id.store_item1_price,R.id.store_item2_price,R.id.store_item3_price};
			Integer[] nameIds = {R.id.store_item1_name,R.id.store_item2_name,R.id.store_item3_name};
			
			HashMap<String,String> info;
			for(int i=0;i<length;i++){
				findViewById(layoutIds[i]).setVisibility(View.VISIBLE);
				findViewById(layoutIds[i]).setOnClickListener(new StoreClick());
				info = mStoreRelatedList.get(i);
				String imageUrl = info.get("image_url");
				String name = info.get("name");
				String price = info.get("price");
				ImageView image = (ImageView) findViewById(imageIds[i]);
				image.setVisibility(View.VISIBLE);			
				mImageLoader.DisplayImage(imageUrl, image);
				TextView priceTextView = (TextView) findViewById(priceIds[i]);
				priceTextView.setText(StringConstants.CURRENCY_SYMBOL+price);
				priceTextView.setVisibility(View.VISIBLE);
				
				TextView nameTextView = (TextView) findViewById(nameIds[i]);
				nameTextView.setText(name);
				nameTextView.setVisibility(View.VISIBLE);
			}	
			for(int i=length;i<3;i++){
				findViewById(layoutIds[i]).setVisibility(View.GONE);
			}
		}	
	}
    
	/**
	 * Works like setBrandRelatedInfo for the browse search, except that prices here are shown
	 * exactly as received, with no currency symbol in front.
	 */
	public void setSameTypeProductResult(JSONObject result){
		mTypeRelatedList = getResList(result);
		int length = mTypeRelatedList.size();

		if(length>0){
			findViewById(R.id.type_more).setVisibility(length>3?View.VISIBLE:View.GONE);
			if(length>3){
				length=3;
				findViewById(R.id.type_more).setOnClickListener(new TypeClick());
			}
			findViewById(R.id.type_related_layout).setVisibility(View.VISIBLE);
			Integer[] layoutIds = {R.id.same_type1_layout,R.id.same_type2_layout,R.id.same_type3_layout};
			Integer[] imageIds = {R.id.same_type_image1,R.id.same_type_image2,R.id.same_type_image3};
			Integer[] priceIds = {R.id.same_type_price1,R.id.same_type_price2,R.id.same_type_price3};
			Integer[] nameIds = {R.id.same_type_name1,R.id.same_type_name2,R.id.same_type_name3};
			
			HashMap<String,String> info;
			for(int i=0;i<length;i++){
				info = mTypeRelatedList.get(i);
				findViewById(layoutIds[i]).setVisibility(View.VISIBLE);
				findViewById(layoutIds[i]).setOnClickListener(new TypeClick());
				String imageUrl = info.get("image_url");
				String name = info.get("name");
				String price = info.get("price");
				ImageView image = (ImageView) findViewById(imageIds[i]);
				image.setVisibility(View.VISIBLE);			
				mImageLoader.DisplayImage(imageUrl, image);
				TextView priceTextView = (TextView) findViewById(priceIds[i]);
				// No CURRENCY_SYMBOL is prefixed here, unlike the store and brand sections.
				priceTextView.setText(price);
				priceTextView.setVisibility(View.VISIBLE);
				
				TextView nameTextView = (TextView) findViewById(nameIds[i]);
				nameTextView.setText(name);
				nameTextView.setVisibility(View.VISIBLE);
			}	
			for(int i=length;i<3;i++){
				findViewById(layoutIds[i]).setVisibility(View.GONE);
			}
		}	
	}
	
    /**
     * Returns an empty list when "results" is absent. Each item gets api_url, image_url, name and
     * price, with "", "", "" and "0.0" filled in for missing keys. store_id and spid are added
     * only when present and not the text "null". If parsing fails partway, the items parsed so far
     * are still returned.
     */
    private ArrayList<HashMap<String,String>> getResList(JSONObject jsonObject){
    	ArrayList<HashMap<String,String>> resourceList = new ArrayList<HashMap<String,String>>();
		boolean has = jsonObject.has("results");
		try {
			if(has){
				JSONArray resArray = jsonObject.getJSONArray("results");
				int length = resArray.length();
				if(length>=0){
					for(int i=0;i<length;i++){
						JSONObject item = resArray.getJSONObject(i);
						HashMap<String,String> map=new HashMap<String,String>();
						if(item.has("api_url")){
							String api = item.getString("api_url");
							// the detail page asks for larger thumbnails than the list
							api = api.replace("&thumbnails=250&","&thumbnails=400&");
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
							map.put("name",item.getString("name"));
						}else{
							map.put("name","");
						}
						if(item.has("price")){
							map.put("price",item.getString("price"));
						}else{
							map.put("price","0.0");
						}
						if(item.has("store_id")&&!item.getString("store_id").equals("null")){
							map.put("store_id",item.getString("store_id"));
						}
						if(item.has("spid")&&!item.getString("spid").equals("null")){
							map.put("spid",item.getString("spid"));
						}
						resourceList.add(map);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return resourceList;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		   case R.id.back:
 				finish();
 				break;
 				
		   case R.id.goshopping: 
			   Intent shoppingIntent = new Intent(this,ShopWebView.class);
			   shoppingIntent.putExtra("url", mShoppingUrl);
			   startActivity(shoppingIntent);
			   
			   break;			   
		}	
	}
	
	/**
	 * "More" opens ProductMoreActivity with the browse search URL, without a thumbnails parameter
	 * and with the browse name as its title. A slot tap loads that result in this same activity.
	 */
	class TypeClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			   case R.id.type_more:
				   StringBuffer apiBuffer = new StringBuffer();
					apiBuffer.append(StringConstants.API_HEAD+"/api/fsearch?");
					apiBuffer.append("browse_id="+mBrowseId);
					String executeApi = apiBuffer.toString();
				   Intent intent = new Intent(ProductActivity.this,ProductMoreActivity.class);
				   intent.putExtra("api_url", executeApi);
				   intent.putExtra("type_name", mBrowseName);
				   startActivity(intent);
				   
				   break;
               case R.id.same_type1_layout:
            	   // Slot 1 maps to index 0; the slot is visible only when the list has that
            	   // entry. getProductInfo then hides and refills every section.
            	   mApiString = mTypeRelatedList.get(0).get("api_url");
            	   getProductInfo();
				   break;
			   case R.id.same_type2_layout:
	        	   mApiString = mTypeRelatedList.get(1).get("api_url");
	        	   getProductInfo();
				   break;
			   case R.id.same_type3_layout:
	        	   mApiString = mTypeRelatedList.get(2).get("api_url");
	        	   getProductInfo();
				   break;
			}
		}
		
	}
	
	/**
	 * Works like TypeClick, using the store id, store name and mStoreRelatedList.
	 */
	class StoreClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.store_more:
				StringBuffer apiBuffer = new StringBuffer();
				apiBuffer.append(StringConstants.API_HEAD+"/api/fsearch?");
				apiBuffer.append("store_id="+mStoreId);
				String executeApi = apiBuffer.toString();
			   Intent intent = new Intent(ProductActivity.this,ProductMoreActivity.class);
			   intent.putExtra("api_url", executeApi);
			   intent.putExtra("type_name", mStoreName);
			   startActivity(intent);
			   
				break;
				   
			   case R.id.store_item1_layout:
				   // The index matches the slot position set in setStoreRelatedInfo.
				   mApiString = mStoreRelatedList.get(0).get("api_url");
				   getProductInfo();
				   break;
			   case R.id.store_item2_layout:
				   mApiString = mStoreRelatedList.get(1).get("api_url");
				   getProductInfo();
				   break;
			   case R.id.store_item3_layout:
				   mApiString = mStoreRelatedList.get(2).get("api_url");
				   getProductInfo();
				   break;
			}
		}
		
	}
	
	/**
	 * Works like TypeClick, using the brand id, brand name and mBrandRelatedList.
	 */
	class BrandClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.brand_more:
				StringBuffer apiBuffer = new StringBuffer();
				apiBuffer.append(StringConstants.API_HEAD+"/api/fsearch?");
				apiBuffer.append("brand_id="+mBrandId);
				String executeApi = apiBuffer.toString();
			   Intent intent = new Intent(ProductActivity.this,ProductMoreActivity.class);
			   intent.putExtra("api_url", executeApi);
			   intent.putExtra("type_name", mBrandName);
			   startActivity(intent);
			   
				break;
				   
			   case R.id.brand_item1_layout:
				   // The index matches the slot position set in setBrandRelatedInfo.
				   mApiString = mBrandRelatedList.get(0).get("api_url");
				   getProductInfo();
				   break;
			   case R.id.brand_item2_layout:
				   mApiString = mBrandRelatedList.get(1).get("api_url");
				   getProductInfo();
				   break;
			   case R.id.brand_item3_layout:
				   mApiString = mBrandRelatedList.get(2).get("api_url");
				   getProductInfo();
				   break;
			}
		}
		
	}
}

/*
 * Holds an advanced search form: a keyword plus a category, a brand and a store choice, each kept
 * as a display name and id pair. Values staged through initSearchConditionData before the view
 * exists are copied into the widgets when onCreateView runs initSearchCondition. The public
 * set...Info methods fill a choice and swap its more arrow for a cancel icon. Each cancel case in
 * SearchClick does the reverse. One listener type routes every button by view id: the more rows
 * ask HomeActivity to open a list, and the search button passes the keyword and all three pairs to
 * HomeActivity.research.
 */
package com.bh.deal.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.util.StringConstants;

public class AdvancedSearchFragment extends Fragment {

	/**
	 * Set from getActivity in onActivityCreated and null before that; every click case except the
	 * cancels calls through it.
	 */
	private HomeActivity mHomeActivity ;
	
	private EditText mSearchKeyEditText;
	
	private ImageView mSearchKeyCancel;
	
	private ImageView mCategoryCancel ;
	
	private ImageView mBrandCancel ;
	
	private ImageView mStoreCancel ;
	
	private ImageView mCategoryMoreArrow ;
	
	private ImageView mBrandMoreArrow ;
	
	private ImageView mStoreMoreArrow ;
	
	private TextView mBrandNameTextView ;
	
	private TextView mStoreNameTextView ;
	
	private TextView mCategoryNameTextView ;
	
	/**
	 * An empty string means no condition. mKey is filled only by initSearchConditionData, while
	 * the three pairs are also filled by the set...Info methods and emptied again by the cancel
	 * cases.
	 */
	private String mKey = "" ;
	
	private String mStoreId = "" ;
	
	private String mStoreName = "" ;
	
	private String mTypeId = "" ;
	
	private String mTypeName = "" ;
	
	private String mBrandName = "" ;
	
	private String mBrandId = "" ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View viewContent = inflater.inflate(R.layout.advance_search_layout, null);
		// Views must be bound before initSearchCondition, which writes into them.
		initView(viewContent);
		initSearchCondition() ;
		
		return viewContent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cast ties this fragment to a HomeActivity host; loadingDone is called as soon as
		// that host is known.
		mHomeActivity = (HomeActivity)getActivity() ;
		mHomeActivity.loadingDone() ;
		super.onActivityCreated(savedInstanceState);
	}


	private void initView(View viewContent)
	{
		mBrandNameTextView = (TextView)viewContent.findViewById(R.id.brand_name) ;
		mStoreNameTextView = (TextView)viewContent.findViewById(R.id.store_name) ;
		mCategoryNameTextView = (TextView)viewContent.findViewById(R.id.category_name) ;
		
		// Each clickable view gets its own SearchClick instance, and onClick tells them apart by
		// view id, so a new button needs a listener here and a case there.
		viewContent.findViewById(R.id.store_more).setOnClickListener(new SearchClick());
		viewContent.findViewById(R.id.category_more).setOnClickListener(new SearchClick());
		viewContent.findViewById(R.id.brand_more).setOnClickListener(new SearchClick());
		
		
		mSearchKeyEditText = (EditText)viewContent.findViewById(R.id.search_key) ;
		// Keeps the keyword clear icon in step with whether the field has text.
		mSearchKeyEditText.addTextChangedListener(new TextChange());
		viewContent.findViewById(R.id.search_button).setOnClickListener(new SearchClick());
		
		mSearchKeyCancel = (ImageView)viewContent.findViewById(R.id.search_key_cancel) ;
		mSearchKeyCancel.setOnClickListener(new SearchClick());
		
		mCategoryCancel = (ImageView)viewContent.findViewById(R.id.category_cancel) ;
		mCategoryCancel.setOnClickListener(new SearchClick());
		
		mBrandCancel = (ImageView)viewContent.findViewById(R.id.brand_cancel) ;
		mBrandCancel.setOnClickListener(new SearchClick());
		
		mStoreCancel = (ImageView)viewContent.findViewById(R.id.store_cancel) ;
		mStoreCancel.setOnClickListener(new SearchClick());

		mCategoryMoreArrow = (ImageView)viewContent.findViewById(R.id.category_more_arrow) ;
		mBrandMoreArrow = (ImageView)viewContent.findViewById(R.id.brand_more_arrow) ;
		mStoreMoreArrow = (ImageView)viewContent.findViewById(R.id.store_more_arrow) ;
	}
	
	private void initSearchCondition()
	{
		// A pair is restored only when both its name and id are non-empty; for example, a store
		// name with an empty id leaves the store row as the layout draws it.
		if (!mKey.equals("")) {
			mSearchKeyEditText.setText(mKey);
		}
		
		if (!mStoreName.equals("") && !mStoreId.equals("")) {
			setStoreInfo(mStoreName, mStoreId);
		}
		
		if (!mTypeName.equals("") && !mTypeId.equals("")) {
			setCategoryInfo(mTypeName, mTypeId);
		}
		
		if (!mBrandName.equals("") && !mBrandId.equals("")) {
			setBrandInfo(mBrandName, mBrandId);
		}
	}
	
	/**
	 * Only stores values and touches no views, so it must run before onCreateView for them to
	 * appear. initSearchCondition later calls equals on each one, so none may be null; pass empty
	 * strings for no condition.
	 */
	public void initSearchConditionData(String key,String categoryId,String categoryName,String brandId,
			String brandName,String storeId,String storeName)
	{
		this.mKey = key ;
		this.mTypeId = categoryId ;
		this.mTypeName = categoryName ;
		this.mBrandId = brandId ;
		this.mBrandName = brandName ;
		this.mStoreId = storeId ;
		this.mStoreName = storeName ;
	}
	
	/**
	 * Writes to bound views, so it needs onCreateView to have run first.
	 */
	public void setStoreInfo(String storeName,String storeId)
	{
		this.mStoreNameTextView.setText(storeName);
		this.mStoreName = storeName ;
		this.mStoreId = storeId ;
		this.mStoreMoreArrow.setVisibility(View.GONE);
		this.mStoreCancel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same pattern as setStoreInfo for the category row, with the same need for bound views.
	 */
	public void setCategoryInfo(String typeName,String typeId)
	{
		mCategoryNameTextView.setText(typeName);
		this.mTypeName = typeName ;
		this.mTypeId = typeId ;
		this.mCategoryMoreArrow.setVisibility(View.GONE);
		this.mCategoryCancel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same pattern for the brand row; the id given here is what research later receives.
	 */
	public void setBrandInfo(String brandName,String brandId)
	{
		mBrandNameTextView.setText(brandName);
		this.mBrandName = brandName ;
		this.mBrandId = brandId ;
		this.mBrandMoreArrow.setVisibility(View.GONE);
		this.mBrandCancel.setVisibility(View.VISIBLE);
	}
	
	class TextChange implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only this callback acts. A length of zero, including after the clear button empties
			// the field, hides the clear icon.
			int length = s.length() ;
			if (length > 0) {
				mSearchKeyCancel.setVisibility(View.VISIBLE);
			}else {
				mSearchKeyCancel.setVisibility(View.GONE);
			}
		}
	}
	
	class SearchClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_button:
				// The keyword is read from the field at click time rather than from mKey, so typed
				// edits count. Unset or cancelled conditions are passed as empty strings.
				String key = mSearchKeyEditText.getText().toString() ;
				mHomeActivity.research(key, mTypeId, mStoreId, mBrandId, mTypeName, mStoreName, mBrandName);
				break;
			case R.id.store_more:
				mHomeActivity.jumpToStoreList();
				break ;
			case R.id.category_more:
				mHomeActivity.jumpToCategoryList();
				break ;
			case R.id.brand_more:
				mHomeActivity.jumpToBrandList();
				break ;
			case R.id.search_key_cancel:
				// Emptying the text also fires onTextChanged, which hides the icon as well.
				mSearchKeyEditText.setText("");
				mSearchKeyCancel.setVisibility(View.GONE);
				break ;
			case R.id.category_cancel:
				// Resets the label to StringConstants.ALL, brings back the arrow, and empties both
				// id and name, so the next search gets empty category values.
				mCategoryNameTextView.setText(StringConstants.ALL);
				mCategoryMoreArrow.setVisibility(View.VISIBLE);
				mCategoryCancel.setVisibility(View.GONE);
				mTypeId = "" ;
				mTypeName = "" ;
			break ;
			case R.id.brand_cancel:
				// Same reset for the brand row.
				mBrandNameTextView.setText(StringConstants.ALL);
				mBrandMoreArrow.setVisibility(View.VISIBLE);
				mBrandCancel.setVisibility(View.GONE);
				mBrandId = "" ;
				mBrandName = "" ;
			break ;
			case R.id.store_cancel:
				// Same reset for the store row.
				mStoreNameTextView.setText(StringConstants.ALL);
				mStoreMoreArrow.setVisibility(View.VISIBLE);
				mStoreCancel.setVisibility(View.GONE);
				mStoreId = "" ;
				mStoreName = "" ;
			break ;
			}
		}
	}
	
}

/*
 * A LinearLayout that inflates the home_view layout into itself and serves as the home screen
 * frame: a title bar with menu and refine buttons, a loading view and a container for fragments.
 * replaceFragment swaps the fragment while showing the loading view in place of the container, and
 * cancelLoadingPage reverses that once content is ready. Views are looked up in onFinishInflate,
 * so onPushViewCompleted, replaceFragment and setViewTitle need it to have run first.
 */
package com.bh.deal.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.drawer.RecentProductSubscriber;
import com.bh.deal.util.StringConstants;
import com.bh.deal.view.LoadingInfoView;

public class HomeView extends LinearLayout implements DelayedInitView, RecentProductSubscriber{

	private HomeActivity mHomeActivity = null;
	private View mDealozContent = null;
	private View mDealOzMenu = null;
	private TextView mTitleTextView = null;
	private TextView mRefineTextView = null;
	private LayoutInflater mInflater = null;
	private LoadingInfoView mLoadinglayout = null;
	
	
	public HomeView(Context context) {
		super(context);
		// The context must be a HomeActivity; any other context throws ClassCastException.
		mHomeActivity = (HomeActivity) context;
		mInflater = mHomeActivity.getLayoutInflater();
	}

	public HomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHomeActivity = (HomeActivity) context;
		mInflater = mHomeActivity.getLayoutInflater();
	}

	@Override
	public void onPushViewCompleted() {
		// mDealOzMenu is found in onFinishInflate, so this must come after it.
		mDealOzMenu.setOnClickListener(new myOnClickListener());
	}
	
	class myOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.home_menu_btn:
				mHomeActivity.menuControll();
				break;
			case R.id.refine:
				mHomeActivity.jumpToSearch();
			default:
				break;
			}
		}
	}

	@Override
	public void onError(Exception e) {
		
	}

	protected void onAttachedToWindow() {

	}

	protected void onFinishInflate() {
		// Inflated with no parent, then added with match-parent params so it fills this view.
		mDealozContent = mInflater.inflate(R.layout.home_view, null);
		mLoadinglayout = (LoadingInfoView) mDealozContent.findViewById(R.id.loading_layout);
		mLoadinglayout.init(StringConstants.LOADING);
		LinearLayout.LayoutParams mDealParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		addView(mDealozContent, mDealParams);
		
		mDealOzMenu = mDealozContent.findViewById(R.id.home_menu_btn);
		mTitleTextView = (TextView) mDealozContent.findViewById(R.id.title);
		mRefineTextView = (TextView) mDealozContent.findViewById(R.id.refine);
		mRefineTextView.setOnClickListener(new myOnClickListener());
	}
	
	public void replaceFragment(Fragment fg){
		mLoadinglayout.setVisibility(View.VISIBLE);
		findViewById(R.id.fragment_container).setVisibility(View.GONE);
		FragmentManager fragmentManager = mHomeActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, fg);
		// Lets the swap run even after the activity has saved its state, at the cost that the
		// change is not kept in that saved state.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	public void cancelLoadingPage(){
		mLoadinglayout.setVisibility(View.GONE);
		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
	}
	
	public void setViewTitle(String name){
		mTitleTextView.setText(name);
		// The refine link shows only on the search result screen.
		if(name.equals(StringConstants.SEARCH_RESULT))
			mRefineTextView.setVisibility(View.VISIBLE);
		else
			mRefineTextView.setVisibility(View.GONE);
	} 

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
}

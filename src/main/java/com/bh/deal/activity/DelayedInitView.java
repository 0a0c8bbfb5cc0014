package com.bh.deal.activity;

/**
 * Interface for delayed view creation, initialization, data binding
 * 
 *
 */
public interface DelayedInitView {

	/**
	 * Get the feedback after push view completed
	 * 
	 */
	public void onPushViewCompleted();
}

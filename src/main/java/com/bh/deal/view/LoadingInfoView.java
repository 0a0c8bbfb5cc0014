package com.bh.deal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress indicator followed by a text, shown while a screen loads.
 */
public class LoadingInfoView extends LinearLayout {

	private TextView mTextView;

	public LoadingInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		mTextView = new TextView(context);
		mTextView.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
		addView(mTextView);
	}

	/**
	 * Sets the text shown beside the indicator.
	 */
	public void init(String text) {
		mTextView.setText(text);
	}
}

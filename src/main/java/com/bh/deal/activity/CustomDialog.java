/*
 * Shows a dialog whose content is inflated from a layout id passed in by the caller, and that
 * layout must contain the OK button, cancel button and body views looked up in onCreate. Button
 * clicks go to an optional CustomListener, which decides whether to dismiss. Touches on the root
 * view dismiss the dialog while outside-cancel is on, but touches on the body do not.
 */
package com.bh.deal.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.priletra.deal.R;

/**
 * CustomDialog for Exit button
 * 
 *
 */
public class CustomDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
	private View dialogBody;
	/**
	 * Set only by the constructors that take a layout; onCreate inflates whatever id is stored
	 * here.
	 */
	private int layoutId = 0;
	/**
	 * Read on every touch and true by default, so touches outside the body dismiss the dialog
	 * unless setOutsideCancelable(false) is called.
	 */
	private boolean isOutsideCancelable = true;

	public interface CustomListener {
		/**
		 * OK button pressed.
		 */
		public void onPositiveButtonPressed();

		/**
		 * Cancel button pressed.
		 */
		public void onCancelButtonPressed();
	}

	private View positView;

	private View negaView;

	private CustomListener mListener = null;

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * 
	 * @param context instance of Activity or tartget
	 * 
	 * @param theme theme style
	 * @param layout view of CustomDialog, dialog layout Id
	 */
	public CustomDialog(Context context, int theme, int layout) {
		super(context, theme);
		this.layoutId = layout;
	}

	public CustomDialog(Context context, int layout) {
		super(context);
		this.layoutId = layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(layoutId, null);
		setContentView(view);

		positView = findViewById(R.id.priceoz_dialog_ok_btn_id);
		negaView = findViewById(R.id.priceoz_dialog_cancel_btn_id);
		dialogBody = findViewById(R.id.priceoz_dialog_body);
		positView.setOnClickListener(this);
		negaView.setOnClickListener(this);
		// The root and the body both get this listener so that onTouch can tell them apart by
		// identity.
		view.setOnTouchListener(this);
		dialogBody.setOnTouchListener(this);
	}

	public void setOnButtonListener(CustomListener listener) {
		this.mListener = listener;
	}

	public void setOutsideCancelable(boolean isOutsideCancelable) {
		this.isOutsideCancelable = isOutsideCancelable;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.priceoz_dialog_ok_btn_id:
			// With no listener set, a button press does nothing and the dialog stays open.
			if (null != mListener) {
				mListener.onPositiveButtonPressed();
			}
			break;
		case R.id.priceoz_dialog_cancel_btn_id:
			if (null != mListener) {
				mListener.onCancelButtonPressed();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While outside-cancel is on, touches are consumed (true), even on the body. Otherwise
		// false lets the views handle them normally.
		boolean result = true;
		if (isOutsideCancelable) {
			if (v != dialogBody) {
				dismiss();
			}
		} else {
			result = false;
		}
		return result;
	}
}

/*
 * Shows short toasts through the application context, either centred or at the default position.
 */
package com.bh.deal.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class PhoneUtils {

	/**
	 * Read once when the class loads, so BaseApplication.onCreate must already have set the
	 * instance, or this throws NullPointerException.
	 */
	private static Context mContext = BaseApplication.getInstance()
			.getApplicationContext();

	private final static int SHOW_TIME = Toast.LENGTH_SHORT;

	public static void showToast(String content) {
		Toast mToast = Toast.makeText(mContext, content, SHOW_TIME);
		// Centred, then shifted 20 pixels to the right.
		mToast.setGravity(Gravity.CENTER, 20, 0);
		mToast.show();

	}

	public static void showBottomToast(String content) {
		Toast mToast = Toast.makeText(mContext, content, SHOW_TIME);
		mToast.show();
	}

}

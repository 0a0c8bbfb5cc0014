/*
 * An activity that only runs the base creation step and sets no content.
 */
package com.bh.deal.activity;

import android.app.Activity;
import android.os.Bundle;

public class DealAlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
 
}

package com.priletra.deal;

import android.app.Activity;
import android.os.Bundle;

import com.bh.deal.activity.CheckForUpgrade;

/**
 * The launcher: checks for an upgrade, which then opens HomeActivity and finishes this one.
 *
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		new CheckForUpgrade(this).checkUpdate();
	}

}

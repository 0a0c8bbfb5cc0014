package com.bh.deal.activity;

import android.app.Activity;

/**
 * The common parent of the app's plain screens.
 *
 */
public class BaseActivity extends Activity {
}

/*
 * Settings screen that shows the app version and the file cache size, switches image loading
 * between "small" and "big", starts an update check, and clears the cache after a confirmation
 * dialog. onCreate loads the three prompt strings before initView wires the views, and every click
 * goes to onClick, which dispatches by view id. A confirmed clear starts ClearCacheTask. Its
 * pre-step shows the CLEAR_CACHE progress dialog, which onCreateDialog builds. The file cache is
 * then cleared off the main thread. The post-step refreshes the size label, removes the dialog and
 * shows a toast. The webview.db and webviewCache.db databases are deleted right after the task
 * starts.
 */
package com.bh.deal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.imageloader.FileCache;
import com.bh.deal.util.PhoneUtils;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;

public class SettingsActivity extends Activity implements View.OnClickListener{

	private TextView mCurrentVersionTextView;
	private TextView mFileCacheSizeTextView;
	private CheckBox mCloseImageBox;
	/**
	 * Cache size from FileCache.getCacheSize, which the labels treat as kilobytes. It is read once
	 * in initView and again after clearing.
	 */
	private int mFileCacheSize;
	private ProgressDialog mLoadingDialog;
	private FileCache fileCache;
	/**
	 * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int CLEAR_CACHE = 1;

	/**
	 * These three strings stay empty until getString() fills them from resources during onCreate.
	 */
	private String mClearCachePromptString = "";
	private String mClearCacheDoneString = "";
	private String mClearingCachePromptString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_layout);
		// Runs before initView, so the prompt strings are loaded before any click can show a
		// dialog or a toast.
		getString();
		initView();
	}

	private void getString() {
		Resources res = getResources();
		mClearCachePromptString = res.getString(R.string.clear_cache_prompt);
		mClearCacheDoneString = res.getString(R.string.clear_cache_done);
		mClearingCachePromptString = res.getString(R.string.clearing_cache_prompt);
	}

	private void initView() {
		fileCache = new FileCache(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.update).setOnClickListener(this);
		mCurrentVersionTextView = (TextView) findViewById(R.id.current_version);
		mCurrentVersionTextView.setText(Utils.getVersionName());
		findViewById(R.id.clear_cache).setOnClickListener(this);
		mFileCacheSizeTextView = (TextView) findViewById(R.id.file_cache_size);
		mFileCacheSize = fileCache.getCacheSize();
		// Integer division picks the unit: 2048 gives "2MB", 1536 truncates to "1MB", and 1000
		// stays "1000KB".
		if ( mFileCacheSize / 1024 >= 1 ) {
			mFileCacheSizeTextView.setText(mFileCacheSize / 1024 + "MB");
		} else {
			mFileCacheSizeTextView.setText(mFileCacheSize + "KB");
		}
		mCloseImageBox = (CheckBox) findViewById(R.id.close_img);
		// The box is checked when the stored image type is "small". Any other value leaves it
		// unchecked.
		if ( Utils.getLoadImageType().equals("small") ) {
			mCloseImageBox.setChecked(true);
		} else {
			mCloseImageBox.setChecked(false);
		}
		mCloseImageBox.setOnClickListener(this);
	}

	/**
	 * The CheckBox has already flipped when its click listener runs, so isChecked holds the new
	 * state, which is saved as "small" or "big".
	 */
	private void closeImageClick() {
		if ( mCloseImageBox.isChecked() ) {
			Utils.setLoadImageType("small");
		} else {
			Utils.setLoadImageType("big");
		}
	}

	private void clearCacheClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mClearCachePromptString);
		builder.setTitle(StringConstants.WARNING);
		// On Ice Cream Sandwich and later, OK is set as the negative button and Cancel as the
		// positive one. Below that the roles are reversed. In both branches OK runs clearCache and
		// Cancel only dismisses the dialog.
		if ( Utils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			builder.setNegativeButton(StringConstants.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearCache();
				}
			});
			builder.setPositiveButton(StringConstants.CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			builder.setPositiveButton(StringConstants.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearCache();
				}
			});
			builder.setNegativeButton(StringConstants.CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.show();
	}

	/**
	 * Starts the background clear, then deletes the two WebView databases on the calling thread
	 * without waiting for the task. doInBackground ignores the empty-string argument.
	 */
	private void clearCache() {
		ClearCacheTask clearTask = new ClearCacheTask();
		clearTask.execute("");
		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		StringBuffer message = new StringBuffer();
		switch (id) {
		case CLEAR_CACHE:
			message.append(mClearingCachePromptString);
			break;
		}
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage(message.toString());
		mLoadingDialog.setCancelable(true);
		return mLoadingDialog;
	}

	class ClearCacheTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// Shown on the main thread before doInBackground starts.
			showDialog(CLEAR_CACHE);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			fileCache.clear();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Re-read after clearing and labelled in KB.
			mFileCacheSize = fileCache.getCacheSize();
			mFileCacheSizeTextView.setText(mFileCacheSize + "KB");
			// removeDialog discards the dialog instead of hiding it, so the next showDialog builds
			// a fresh one through onCreateDialog.
			removeDialog(CLEAR_CACHE);
			PhoneUtils.showToast(mClearCacheDoneString);
			super.onPostExecute(result);
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.update:
				// The update check is handed to CheckForUpgrade with this activity as its context.
				CheckForUpgrade checkForUpdates = new CheckForUpgrade(SettingsActivity.this, true);
				checkForUpdates.checkUpdate();
				break;
			case R.id.clear_cache:
				clearCacheClick();
				break;
			case R.id.close_img:
				closeImageClick();
				break;
		}
	}

}

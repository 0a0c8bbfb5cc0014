/*
 * Plain in-app browser that opens the url extra, shows the title extra in its header and keeps
 * every followed link inside the same view. A missing, empty or "null" url closes it before any
 * view is set up. Refresh reloads the current page and back closes the screen.
 */
package com.bh.deal.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.view.ProgressWebView;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	private ProgressWebView webView;
	private TextView mTitleTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_layout);
		// getStringExtra is called only after hasExtra has passed. The return right after finish
		// skips all view setup and loading.
		if ( !getIntent().hasExtra("url") || getIntent().getStringExtra("url").equals("") || getIntent().getStringExtra("url").equals("null") ) {
			finish();
			return;
		}
		StringBuffer apiUrl = new StringBuffer();
		apiUrl.append(getIntent().getStringExtra("url"));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.browser_refresh).setOnClickListener(this);
		mTitleTextView = (TextView)findViewById(R.id.web_title_name);
		String titleName = getIntent().getStringExtra("title");
		// An absent or empty title leaves the layout's default header text.
		if (titleName != null && !titleName.equals("")) {
			mTitleTextView.setText(titleName);
		}
		webView = (ProgressWebView)this.findViewById(R.id.browser_webview);
		// Cached copies are used even when stale. The network is used only when none exists.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new webViewClient());
		webView.requestFocus();
		webView.loadUrl(apiUrl.toString());
	}

	/**
	 * Because it takes a String, this overload wins over Activity.setTitle(CharSequence) for
	 * String arguments. It writes to the header TextView, not the window title.
	 */
	public void setTitle(String webTitle) {
		mTitleTextView.setText(webTitle);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.browser_refresh:
				// reload repeats the current page, which can differ from the starting url once
				// links have been followed.
				webView.reload();
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

	}

}

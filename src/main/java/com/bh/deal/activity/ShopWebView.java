/*
 * In-app browser for shop pages that lets a logged-in user add the current page to a saved list or
 * remove it. onCreate loads the url extra with log info appended, while mCurrentUrl keeps the URL
 * without it. Each finished page does several things: it updates mCurrentUrl and the back and
 * forward icons, injects the js script, and asks the server whether the page is already saved. The
 * script reports the page's first large .jpg to WebAppInterface, and addCollectionData puts that
 * image URL into the add request. The status check, the add and the delete each run as an
 * AsyncTask with a URL signed by Utils.createSignature. Their results set the shared isCollected,
 * mCollectionValue and mCollectionType, which the next toggle and the delete request read.
 */
package com.bh.deal.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopWebView extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;
	private ImageView mWebBackImageView;
	private ImageView mWebForwardImageView;
	private ImageView mRefreshImageView;
	private ImageView mWebCollectionImageView;
	private String mWebTitleString = "";
	private String mStoreIdString;
	private String mStoreName = "";
	/**
	 * Page URL without the log info. Refresh, sharing and the list requests all use it.
	 */
	private String mCurrentUrl = "";
	private Animation animation;
	private WebAppInterface mWebAppInterface;
	private static final int ADD_URL_CONNECTION = 2;
	private static final int DEL_URL_CONNECTION = 3;
	private ProgressDialog mLoadingDialog;
	/**
	 * Whether the current page is in the user's list, as set by the last status, add or delete
	 * response. It decides whether a tap sends a delete or an add.
	 */
	private Boolean isCollected = false;
	/**
	 * value and result_type from the latest server response, sent back in the delete request.
	 */
	private String mCollectionValue = "";
	private String mCollectionType = "";
	/**
	 * Starts at 1 and grows by one for each link passed to shouldOverrideUrlLoading. While it is
	 * still 1, onPageFinished clears the history.
	 */
	private int mLoadCount = 1;

	/**
	 * Runs inside the page after each load. It collects .jpg images at least 100 by 100 pixels and
	 * passes the first one's src to Android.setImageUrl. It also shows or hides page elements
	 * through $ and fills fImgs, both of which it expects the page itself to define.
	 */
	final String js = "javascript:(function getImages() {"
			+ "var doc_images = new Array();"
			+ "for(var n=0; n<document.images.length; n++) {"
			+ "var w = document.images[n].width;"
			+ "var h = document.images[n].height;"
			+ "if ( document.images[n].src.indexOf('.jpg') != -1 && w >= 100 && h >= 100 ) {"
			+ "doc_images.push(document.images[n]);" + "}" + "}"
			+ "Android.setImageUrl(doc_images[0].src);"
			+ "if ( doc_images.length > 1 ) {" + "$('.pic-left a').show();"
			+ "$('.pic-right a').show();" + "}"
			+ "if ( doc_images.length > 0 ) {"
			+ "$('.info-pic img').attr('src', doc_images[0].src);" + "}"
			+ "for(var a=0; a<3; a++) {"
			+ "fImgs.push(doc_images[a].src);" + "}" + "})();";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_webview_layout);
		initView();
		mStoreIdString = getIntent().getStringExtra("store_id");
		mStoreName = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		// A missing, empty or literal "null" url closes the screen. The rest of onCreate still
		// runs.
		if ( url == null || url.equals("") || url.equals("null") ) {
			finish();
		} else {
			mCurrentUrl = url;
			// Log info goes only on the URL that is loaded, never into mCurrentUrl.
			url += Utils.addLogInfo();
			System.out.println("Shopping url is --->> " + url);
			mWebView.loadUrl(url);
		}
		// onPageStarted, which starts this animation, is delivered after onCreate returns, so
		// loading the animation after loadUrl still has it ready in time.
		animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		mWebAppInterface = new WebAppInterface(this);
		mWebView = (WebView)this.findViewById(R.id.browser_webview);
		// Uses any cached copy, even an expired one, and goes to the network only when none
		// exists.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new webViewClient());
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		mWebView.requestFocus();
		// Exposes mWebAppInterface to page scripts as the global Android, which the js string
		// calls.
		mWebView.addJavascriptInterface(mWebAppInterface, "Android");

		findViewById(R.id.web_back_layout).setOnClickListener(this);
		findViewById(R.id.web_forward_layout).setOnClickListener(this);
		findViewById(R.id.web_share_layout).setOnClickListener(this);
		findViewById(R.id.web_collection_layout).setOnClickListener(this);
		findViewById(R.id.web_refresh_layout).setOnClickListener(this);
		mWebBackImageView = (ImageView)findViewById(R.id.web_back_icon);
		mWebForwardImageView = (ImageView)findViewById(R.id.web_forward_icon);
		mWebCollectionImageView = (ImageView)findViewById(R.id.web_collection_icon);
		mRefreshImageView = (ImageView)findViewById(R.id.web_refresh_icon);
		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * Guests get the unsaved icon without any request. For a logged-in user, a signed GET runs and
	 * its response goes to checkCollectionResult.
	 */
	public void checkCollectionStatus() {
		if ( !Utils.isLogin() ) {
			mWebCollectionImageView.setImageResource(R.drawable.web_collection_icon);
		} else {
			String collectionData = getCollectionData();
			String executeUrl = Utils.createSignature(collectionData);
			CheckCollectionStatusTask checkTask = new CheckCollectionStatusTask();
			checkTask.execute(executeUrl);
		}
	}
	
	/**
	 * A missing status leaves the icon and isCollected as they were. "ok" or "exist" marks the
	 * page saved, and any other status unmarks it. value and result_type are stored whenever
	 * present. A missing info object throws a JSONException, which is only printed.
	 */
	public void checkCollectionResult(JSONObject result) {
		try {
			JSONObject info = result.getJSONObject("info");
			if ( info.has("status") ) {
				String status = info.getString("status");
				if ( status.equals("ok") || status.equals("exist") ) {
					mWebCollectionImageView.setImageResource(R.drawable.web_collected_icon);
					isCollected = true;
				} else {
					mWebCollectionImageView.setImageResource(R.drawable.web_collection_icon);
					isCollected = false;
				}
			}
			if ( info.has("value") ) {
				mCollectionValue = info.getString("value");
			}
			if ( info.has("result_type") ) {
				mCollectionType = info.getString("result_type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The url parameter is encoded with plain URLEncoder and log info is appended after it. The
	 * caller adds the signature.
	 */
	private String getCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData.append("http://api.deals.example/api/user/check_list_item?");
			collectionData.append("&url=" + URLEncoder.encode(mCurrentUrl, "UTF-8"));
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData.toString();
	}
	
	/**
	 * A user who is not logged in is sent to LoginActivity with CLEAR_TOP. Otherwise isCollected
	 * chooses between a delete and an add, each sent as a signed POST.
	 */
	public void setCollectionStatus() {
		if ( !Utils.isLogin() ) {
			Intent toLogin = new Intent(this, LoginActivity.class);
			toLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(toLogin);
		} else {
			String collectionApi = "";
			if ( isCollected ) {
				collectionApi = Utils.createSignature(deleteCollectionData());
				DelCollectTask dTask = new DelCollectTask();
				dTask.execute(collectionApi);
			} else {
				collectionApi = Utils.createSignature(addCollectionData());
				AddCollectTask aTask = new AddCollectTask();
				aTask.execute(collectionApi);
				
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		StringBuffer showInfoBuffer = new StringBuffer();
		switch (id) {
		case ADD_URL_CONNECTION:
			break;
		}
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage(showInfoBuffer.toString());
		mLoadingDialog.setCancelable(true);
		return mLoadingDialog;
	}

	class AddCollectTask extends AsyncTask<String , Integer , JSONObject> {
		@Override
		protected void onPreExecute() {
			showDialog(ADD_URL_CONNECTION);
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doPost(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result, or one without info, changes nothing but still removes the dialog.
			// Only "ok" or "exist" marks the page saved and stores value and result_type.
			if ( result != null && result.has("info") ) {
				try {
					JSONObject info = result.getJSONObject("info");
					String status = info.getString("status");
					if ( status.equals("ok") || status.equals("exist") ) {
						mWebCollectionImageView.setImageResource(R.drawable.web_collected_icon);
						isCollected = true;
						if ( info.has("value") ) {
							mCollectionValue = info.getString("value");
						}
						if ( info.has("result_type") ) {
							mCollectionType = info.getString("result_type");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			removeDialog(ADD_URL_CONNECTION);
			super.onPostExecute(result);
		}
	}
	
	class DelCollectTask extends AsyncTask<String , Integer , JSONObject> {
		@Override
		protected void onPreExecute() {
			showDialog(DEL_URL_CONNECTION);
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doPost(params[0]);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if ( result != null && result.has("info") ) {
				try {
					JSONObject info = result.getJSONObject("info");
					String status = info.getString("status");
					// The page is unmarked only when the status is neither "ok" nor "exist".
					// Either of those two leaves isCollected true.
					if ( !status.equals("ok") && !status.equals("exist") ) {
						isCollected = false;
						mWebCollectionImageView.setImageResource(R.drawable.web_collection_icon);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			removeDialog(DEL_URL_CONNECTION);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs without a dialog because it fires after every page load. A null response is ignored.
	 */
	class CheckCollectionStatusTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if ( result != null ) {
				checkCollectionResult(result);
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * The title comes from onReceivedTitle and fills both url_title and user_url_title. The image
	 * URL comes from the injected script. Either may still be empty if its source has not run yet.
	 */
	private String addCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData.append("http://api.deals.example/api/user/add_list_item?");
			collectionData.append("&url=" + encodeDeal(mCurrentUrl));
			collectionData.append("&url_title=" + encodeDeal(mWebTitleString));
			collectionData.append("&user_url_title=" + encodeDeal(mWebTitleString));
			collectionData.append("&url_image_url="  + encodeDeal(mWebAppInterface.getImageUrl()));
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData.toString();
	}
	
	/**
	 * value and result_type are appended as received from the server, without encoding.
	 */
	private String deleteCollectionData() {
		StringBuffer collectionData = new StringBuffer();
		try {
			collectionData.append("http://api.deals.example/api/user/delete_list_item?");
			collectionData.append("&value=" + mCollectionValue);
			collectionData.append("&result_type=" + mCollectionType);
			collectionData.append(Utils.addLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collectionData.toString();
	}
	
	/**
	 * URLEncoder form-encodes first, then four swaps follow: "%7E" back to "~", "+" to "%20", "*"
	 * to "%2A", and "%25" back to "%". For "a b~*" the steps give "a+b%7E*" and then "a%20b~%2A".
	 * For "50%" they give "50%25" and then "50%".
	 */
	private String encodeDeal(String unEncodeString) {
		String encodedString = "";
		try {
			encodedString = URLEncoder.encode(unEncodeString, "UTF-8");
			if ( encodedString.contains("%7E") ) {
				encodedString = encodedString.replaceAll("%7E", "~");
			}
			if ( encodedString.contains("+") ) {
				encodedString = encodedString.replaceAll("\\+", "%20");
			}
			if ( encodedString.contains("*") ) {
				encodedString = encodedString.replaceAll("\\*", "%2A");
			}
			if ( encodedString.contains("%25") ) {
				encodedString = encodedString.replaceAll("%25", "%");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedString;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.web_back_layout:
				if ( mWebView.canGoBack() ) {
					mWebView.goBack();
				}
				break;
			case R.id.web_forward_layout:
				if ( mWebView.canGoForward() ) {
					mWebView.goForward();
				}
				break;
			case R.id.web_collection_layout:
				setCollectionStatus();
				break;
			case R.id.web_share_layout:
				shareTo();
				break;
			case R.id.web_refresh_layout:
				// Refresh loads mCurrentUrl, which lacks the log info that the first load carried.
				mWebView.loadUrl(mCurrentUrl);
				break;
		}
	}

	private void shareTo() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mWebTitleString);
		// The subject is the page title. The text is the title, a space, then the URL.
		shareIntent.putExtra(Intent.EXTRA_TEXT, mWebTitleString + " " + mCurrentUrl);
		startActivity(Intent.createChooser(shareIntent, mWebTitleString));
	}
	
	/**
	 * Holds the image URL that the injected script reports, read by addCollectionData.
	 */
	public class WebAppInterface {
		Context mContext;
		private String mImageUrl = "";

		WebAppInterface(Context c) {
			mContext = c;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		@JavascriptInterface
		public void setImageUrl(String imageUrl) {
			this.mImageUrl = imageUrl;
		}
	}
	
	public class WebChromeClient extends android.webkit.WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The title feeds sharing and the add request.
			mWebTitleString = title;
			super.onReceivedTitle(view, title);
		}

	}
	
	private class webViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mRefreshImageView.setImageResource(R.drawable.web_loading_icon);
			mRefreshImageView.startAnimation(animation);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mLoadCount ++;
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			System.out.println("Url is -->> " + url);
			// Records the URL that finished, so later refresh, share and list requests use the
			// page actually shown.
			mCurrentUrl = url;
			// Before any link has been intercepted, the history is cleared so back cannot leave
			// the first page. setWebStatus then sees the cleared state.
			if ( mLoadCount == 1) {
				mWebView.clearHistory();
			}
			setWebStatus();
			mRefreshImageView.clearAnimation();
			mRefreshImageView.setImageResource(R.drawable.web_refresh_icon);
			// The script is injected only after the page finishes, so the page's images already
			// exist.
			mWebView.loadUrl(js);
			checkCollectionStatus();
			super.onPageFinished(view, url);
		}
	}
	
	/**
	 * Each arrow shows its active icon only when the WebView can move in that direction.
	 */
	private void setWebStatus() {
		if (mWebView.canGoBack()) {
			mWebBackImageView.setImageResource(R.drawable.web_can_back);
		} else {
			mWebBackImageView.setImageResource(R.drawable.web_back_icon);
		}
		if (mWebView.canGoForward()) {
			mWebForwardImageView.setImageResource(R.drawable.web_can_forward);
		} else {
			mWebForwardImageView.setImageResource(R.drawable.web_forward_icon);
		}
	}
	
	/**
	 * Downloads are handed to whichever app can view the URL instead of being fetched in the
	 * WebView.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			Uri uri = Uri.parse(url); 
			Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
			startActivity(intent);
		}

	}

}

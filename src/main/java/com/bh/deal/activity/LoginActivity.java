/*
 * Collects an email and password, validates them on the UI thread, and sends them as query
 * parameters of a signed login URL through a background task while a cancelable progress dialog is
 * shown. The task's JSON reply comes back to the UI thread. A reply with an active user is saved
 * to the "userInfo" preferences and closes the screen; any other reply shows the login prompt. The
 * other buttons close the screen, open registration (closing this screen), or open the
 * forgot-password page in a web view.
 */
package com.bh.deal.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.PhoneUtils;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends BaseActivity implements OnClickListener {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private ProgressDialog mLoadingDialog;
    private TextView mResetPasswordTextView;
    /**
     * Id passed to showDialog and removeDialog; onCreateDialog maps it to the logging-in message.
     */
    private static final int DIALOG_TASKING = 1;  
    private String mLoginPromptString = "";
    private String mForgotPasswordTitle = "";
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_layout);
        // Loads the resource strings before any click can happen, so setResult and the
        // reset-password link have their text.
        getString();
        mEmailEditText = (EditText) findViewById(R.id.email);
        mEmailEditText.setOnClickListener(this);
        mPasswordEditText = (EditText) findViewById(R.id.password);
        mPasswordEditText.setOnClickListener(this);
        // Prefills the email field only when Utils returns a non-empty address.
        if(!Utils.getEmail().equals("")) {
        	mEmailEditText.setText(Utils.getEmail());
        }
        findViewById(R.id.btlogin).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.create_account).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        mResetPasswordTextView = (TextView)findViewById(R.id.reset_password);
        mResetPasswordTextView.setOnClickListener(this);
    }
    
    /**
     * Percent-encodes a query value as UTF-8, so characters such as & or = in a password cannot
     * split the query. Java always supports UTF-8, so the checked exception is rethrown unchecked.
     */
    private static String encodeParam(String value) {
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new IllegalStateException(e);
    	}
    }
    
    private void getString() {
    	Resources res = getResources();
    	mLoginPromptString = res.getString(R.string.login_prompt);
    	mForgotPasswordTitle = res.getString(R.string.forgot_password_title);
    }
	
    private void submitLogin() {
		String account = mEmailEditText.getText().toString();
		String passWord = mPasswordEditText.getText().toString();
		// Checks run in order and stop at the first failure: empty email, then bad email format,
		// then empty password. The network is checked only after all three pass.
		if(account.equals(""))
		{
			PhoneUtils.showToast(StringConstants.NO_EMAIL);
		}else if(!Utils.checkEmail(account))
		{
			PhoneUtils.showToast(StringConstants.EMAIL_FORMAT_ERROR);
		}else if(passWord.equals(""))
		{
			PhoneUtils.showToast(StringConstants.NO_PASSWORD);
		}else
		{
			if(NetWorkUtil.isNetworkAvailable())
			{
				StringBuffer apiBuffer = new StringBuffer();
				apiBuffer.append(StringConstants.API_HEAD + "/api/login?");
				apiBuffer.append("user_login=" + encodeParam(account));
				apiBuffer.append("&password=" + encodeParam(passWord));
				// The string from Utils.addLogInfo is appended before the whole URL goes to
				// Utils.createSignature, and that method's result is the URL actually requested.
				apiBuffer.append(Utils.addLogInfo());
				String executeApi  = Utils.createSignature(apiBuffer.toString());
				// The dialog is shown before the task starts; onPostExecute removes it whatever
				// the reply.
				showDialog(DIALOG_TASKING);
				LoginTask loginTask = new LoginTask();
				loginTask.execute(executeApi);
			}else
			{
				PhoneUtils.showBottomToast(StringConstants.NETWORK_CONNECTION_PROMPT);
			}
		}
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btlogin:
			submitLogin();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.create_account:
		case R.id.register:
			Intent registerIntent = new Intent(this, RegistrationActivity.class);
			startActivity(registerIntent);
			finish();
			break;
		case R.id.reset_password:
			Intent intent = new Intent(LoginActivity.this,WebViewActivity.class);
			intent.putExtra("url", StringConstants.API_HEAD + "/forgot?v=t");
			intent.putExtra("title", mForgotPasswordTitle);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// For any id other than DIALOG_TASKING the message stays empty.
		StringBuffer message = new StringBuffer();
		switch(id) {
		case DIALOG_TASKING:
			message.append(StringConstants.LOGINING);
			break;
		}
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage(message.toString());
		// Dismissing the dialog does not stop LoginTask, so its reply is still handled when it
		// arrives.
		mLoadingDialog.setCancelable(true);
		return mLoadingDialog;
	}
	
	class LoginTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			// Runs off the UI thread; onPostExecute treats a null return as a network failure.
			return NetWorkUtil.doPost(params[0]);
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result==null){
				PhoneUtils.showBottomToast(StringConstants.NETWORK_CONNECTION_PROMPT);
			}else{
				setResult(result);
			}
			// removeDialog drops the cached dialog, so the next showDialog builds a fresh one
			// through onCreateDialog.
			removeDialog(DIALOG_TASKING);
		}
	}
	
	private void setResult(JSONObject jsonObject) {
		try {
			// Success needs both a "user" object and active equal to "y"; a missing user or any
			// other active value shows the same login prompt. A missing active or display_name key
			// throws JSONException, which is only printed, leaving the screen open with no toast.
			if (jsonObject.has("user")) {// 登录成功
				JSONObject userInfo = jsonObject.getJSONObject("user");
				if (userInfo.getString("active").equals("y")) {
					setPreferences(userInfo);
					PhoneUtils.showToast(userInfo.getString("display_name") + StringConstants.LOGIN_SUCCESS);
					finish();
				} else {
					PhoneUtils.showToast(mLoginPromptString);
				}
			} else {
				PhoneUtils.showToast(mLoginPromptString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes into the "userInfo" file that MyAccountActivity also edits. A missing phone or picture
	 * is saved as ""; if another key is missing, getString throws before commit, so none of these
	 * values are saved.
	 */
	private void setPreferences(JSONObject userInfo) {
		SharedPreferences settings = this.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		try {
			String user_id = userInfo.getString("user_id");
			editor.putString("user_id",user_id);
			editor.putString("user_name", userInfo.getString("display_name"));
			editor.putString("email", userInfo.getString("email"));
			editor.putString("mobile_phone", userInfo.optString("mobile_phone"));
			editor.putString("image", userInfo.optString("profile_image"));
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}

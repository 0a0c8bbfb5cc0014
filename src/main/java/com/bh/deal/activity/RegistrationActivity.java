package com.bh.deal.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.PhoneUtils;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Registration activity, to get registration information and the information is submit to server, 
 * if it register be successful, then using registration account information as the default login 
 * account.
 * </P>
 * 
 * @see com.bh.deal.activity.BaseActivity
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener{
    
	/** Registration string exception deal with */
	private String mPasswordFormatErrorString = "";
	private String mRegisterFailedString = "";
	private String mAccountString = "";
	private String mRegisterSuccessString = "";
	private String mIllegalString = "";
	private String mRegistrationAlready = "";
	private String mRegisteringString = "";
	private String mTwoPasswordDiffString = "";
	
	private static final int DIALOG_TASKING = 1;
	
	/** Email EditText, the email is register account */
	private EditText mRegisterAccount = null;
	/** Input the password */
	private EditText mRegisterPasswd = null;
	/** Input the password again */
	private EditText mRegisterPasswdAgain = null;
	
	/** Registration agreement TexeView */
	private TextView mRegistrationAgreement = null;
	/** Dialog, when register the dialog appear */
	private ProgressDialog mLoadingDialog = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register_layout);
        
        getString();
		
        // Registration button
        Button registerBtn = (Button)findViewById(R.id.btreg);
        registerBtn.setOnClickListener(this);
       
        mRegisterAccount = (EditText)findViewById(R.id.register_account);
        
        mRegisterPasswd = (EditText)findViewById(R.id.register_password);
        
        mRegisterPasswdAgain = (EditText)findViewById(R.id.register_password_again);
    	
        findViewById(R.id.back).setOnClickListener(this);
    }
    
    /**
     * This method from a string resource get a matching string.
     */
    private void getString(){
		Resources res = getResources();
		
		mPasswordFormatErrorString = res.getString(R.string.registration_password_format_error);
		mRegisterFailedString = res.getString(R.string.registration_failed);
		mAccountString = res.getString(R.string.registration_account);
		mRegisterSuccessString = res.getString(R.string.registration_success);
		mIllegalString = res.getString(R.string.registration_illegal);
		mRegistrationAlready = res.getString(R.string.registration_already);
		mRegisteringString = res.getString(R.string.registration_registering);
		mTwoPasswordDiffString = res.getString(R.string.registration_two_password_diff);
    }
   
    /**
     * Registration information is submit to server, server return result. 
     */
    private void registerSubmit(){
    	// Get information
    	String email		= mRegisterAccount.getText().toString();
    	String passWord 	= mRegisterPasswd.getText().toString();
    	String passWordAgain = mRegisterPasswdAgain.getText().toString();

    	// Check the input information is legal.
    	if(email.equals("")){
    		PhoneUtils.showToast(StringConstants.NO_EMAIL);
    	}else if(!Utils.checkEmail(email)){
    		PhoneUtils.showToast(StringConstants.EMAIL_FORMAT_ERROR);
    	}else if(passWord.equals("")){
    		PhoneUtils.showToast(StringConstants.NO_PASSWORD);
    	}else if(passWordAgain.equals("")){
    		PhoneUtils.showToast(StringConstants.NO_PASSWORD);
    	}else if(passWord.length() < 6){
    		PhoneUtils.showToast(mPasswordFormatErrorString);
    	}else if(!passWord.equals(passWordAgain)){
    		PhoneUtils.showToast(mTwoPasswordDiffString);
    	}else{
    		if(!NetWorkUtil.isNetworkAvailable()){
    			PhoneUtils.showBottomToast(StringConstants.NETWORK_CONNECTION_PROMPT);
    		}else{
	    		// Stitch together, so you send to the server information
	    		StringBuffer urlApi = new StringBuffer();
	    		
	    		urlApi.append(StringConstants.API_HEAD +  "/api/signup?");
	    		try {
					urlApi.append("email=" + URLEncoder.encode(email, "UTF-8"));
					urlApi.append("&password=" + URLEncoder.encode(passWord, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
	    		urlApi.append(Utils.addLogInfo());
				
				String executorUrl = Utils.createSignature(urlApi.toString());
				RegisterTask registerTask = new RegisterTask();
				registerTask.execute(executorUrl);
    		}
    	} 
    }
    
    
    /**
     * Sends the signed registration request in the background and shows
     * the result, with a progress dialog while it runs.
     */
    class RegisterTask extends AsyncTask<String, Integer, JSONObject>{
    
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_TASKING);
			
			super.onPreExecute();
		}
		
    	@Override
    	protected JSONObject doInBackground(String... params) {
    		return NetWorkUtil.doPost(params[0]);
    	}

    	@Override
		protected void onPostExecute(JSONObject result) {
    		if(result != null){
        		registerStatus(result);
    		}else{
    			PhoneUtils.showBottomToast(StringConstants.NETWORK_CONNECTION_PROMPT);
    		}
    		
    		removeDialog(DIALOG_TASKING);
    		
    		super.onPostExecute(result);
    	}
    }
    
    /**
     * After rigister, show the related information to user.
     * 
     * @param jsonObject the return result data.
     */
    private void registerStatus(JSONObject jsonObject){
        String registerAccount = mRegisterAccount.getText().toString();
    	
		try {
			if(jsonObject.has("status") && jsonObject.getJSONObject("status").has("code")){
					// Return json data status marker
					String code = jsonObject.getJSONObject("status").getString("code");
					
					if(code.equals("0")){
						String registerStatus = jsonObject.getJSONObject("info").getString("return_status");

						if(registerStatus.equals("[\"MOBILE_PHONE_EXISTS\"]")
							|| registerStatus.equals("[\"EMAIL_EXISTS\"]")){
							PhoneUtils.showToast(mRegisterFailedString + "，" + mAccountString 
									+ registerAccount + mRegistrationAlready);
						}else if(registerStatus.equals("[\"EMAIL_INVALID\"]")){
							PhoneUtils.showToast(mRegisterFailedString + "，" + mAccountString 
									+ registerAccount + mIllegalString);
						}else{
							PhoneUtils.showToast(mRegisterFailedString + "，" + mAccountString 
									+ registerAccount + mIllegalString);
						}							
					} else if (code.equals("1")) {
						// Store the registered account as the currently logged in user
						setPreferences(jsonObject);

						PhoneUtils.showToast(registerAccount + mRegisterSuccessString);
						
						finish();
					}
			}else{
				PhoneUtils.showToast(mRegisterFailedString + "，" + mAccountString 
						+ registerAccount + mIllegalString);		
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /*
     * Press the button used shunt
     */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case R.id.btreg:
			registerSubmit();
			break;
		default:
			break;
		}
	}
	
	 @Override
	    protected Dialog onCreateDialog(int id) {
		  StringBuffer message = new StringBuffer();
		  
		  switch (id) {
			case DIALOG_TASKING:
				message.append(mRegisteringString);
				break;
			default:
				break;
			}
	    	
	    	mLoadingDialog = new ProgressDialog(this);
	    	mLoadingDialog.setMessage(message.toString());
	    	mLoadingDialog.setCancelable(true);
	    	
	    	return mLoadingDialog;	
	 }
	 
	  /**
	     * This method for storing information for registration to the server, 
	     * the server returns the information to save in.
	     * 
	     * @param jsonObject
	     */
	    private void setPreferences(JSONObject jsonObject){
	    	SharedPreferences settings = getSharedPreferences("userInfo", Context.MODE_PRIVATE); 
	    	SharedPreferences.Editor editor = settings.edit();
	    	try {
				editor.putString("user_id",jsonObject.getJSONObject("user").getString("user_id"));
				editor.putString("user_name", jsonObject.getJSONObject("user").getString("user_name"));
				editor.putString("email", jsonObject.getJSONObject("user").getString("email"));
				editor.putString("image", "");
				editor.commit();// Submit current data
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    }
}

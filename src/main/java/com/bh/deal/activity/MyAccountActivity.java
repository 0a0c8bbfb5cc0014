/*
 * Shows the user's picture, name and email taken from Utils, and routes taps to favorites,
 * settings, back or logout. Logout asks for confirmation in a dialog. On OK it overwrites user_id
 * with "0" in the "userInfo" preferences that LoginActivity fills, and closes the screen once that
 * write commits.
 */
package com.bh.deal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.deal.R;
import com.bh.deal.imageloader.ImageLoader;
import com.bh.deal.util.PhoneUtils;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;

public class MyAccountActivity extends Activity implements OnClickListener {
	private ImageView mUserImageView;
	private TextView mUserNameTextView;
	private TextView mUserEmailTextView;
	/**
	 * Created in onCreate before initView, because initUserInfo uses it to load the picture.
	 */
	public ImageLoader mImageLoader;
	private String mLogoutTitleString = "";
	private String mLogoutPromptString = "";
	private String mQuitedString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_account_layout);
		getString();
		mImageLoader = new ImageLoader(this);
		initView();
	}
	
	private void getString() {
		Resources res = getResources();
		mLogoutPromptString = res.getString(R.string.logout_prompt);
		mLogoutTitleString = res.getString(R.string.logout_title);
		mQuitedString = res.getString(R.string.quited);
	}

	private void initView() {
		initUserInfo();
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.logout_button).setOnClickListener(this);
		findViewById(R.id.my_order).setOnClickListener(this);
		findViewById(R.id.my_deals_alerts).setOnClickListener(this);
		findViewById(R.id.my_favorites).setOnClickListener(this);
		findViewById(R.id.my_reminders).setOnClickListener(this);
		findViewById(R.id.my_recents).setOnClickListener(this);
		findViewById(R.id.my_settings).setOnClickListener(this);
	}

	private void initUserInfo() {
		mUserImageView = (ImageView) findViewById(R.id.personal_picture);
		mUserNameTextView = (TextView) findViewById(R.id.user_name);
		mUserEmailTextView = (TextView) findViewById(R.id.user_email);
		String userPicture = Utils.getUserPicture();
		// Both an empty value and the literal text "null" mean no picture, so the image view is
		// left untouched.
		if (!userPicture.equals("") && !userPicture.equals("null")) {
			StringBuffer userPictureUrl = new StringBuffer();
			userPictureUrl.append(StringConstants.API_HEAD + "/i?");
			// The stored value is appended as image_id as it is, without URL-encoding.
			userPictureUrl.append("image_id=" + userPicture);
			mImageLoader.DisplayImage(userPictureUrl.toString(), mUserImageView);
		}
		mUserNameTextView.setText(Utils.getUserName());
		String email = Utils.getEmail();
		mUserEmailTextView.setText(email);
	}

	private void userLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mLogoutTitleString);
		builder.setMessage(mLogoutPromptString);
		// Above Ice Cream Sandwich the OK and Cancel labels are placed on the negative and
		// positive buttons instead. In both branches OK still calls quitToLogin; only its
		// on-screen position differs.
		if(Utils.getAndroidVersion() > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setNegativeButton(StringConstants.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					quitToLogin();
				}
			});
			// Cancel's listener is empty, so the dialog just closes.
			builder.setPositiveButton(StringConstants.CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}else {
			builder.setPositiveButton(StringConstants.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					quitToLogin();
				}
			});
			builder.setNegativeButton(StringConstants.CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		builder.show();
	}

	/** 
	 * 退出
	 */
	private void quitToLogin() {
		SharedPreferences settings = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Only user_id is replaced; the name, email, phone and image that LoginActivity wrote stay
		// in the file.
		editor.putString("user_id", "0");
		// commit writes synchronously and returns false on failure, in which case no toast is
		// shown and the screen stays open.
		if (editor.commit()) {
			PhoneUtils.showToast(mQuitedString);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.logout_button:
			userLogout();
			break;
		case R.id.my_favorites:
			startActivity(new Intent(MyAccountActivity.this, CollectionResultActivity.class));
			break;
		case R.id.my_settings:
			startActivity(new Intent(MyAccountActivity.this, SettingsActivity.class));
			break;
		}
	}
}

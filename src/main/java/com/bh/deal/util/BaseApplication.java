/*
 * Application subclass that runs start-up work: it publishes itself as a static instance, loads
 * localized strings into StringConstants, records device details, and, when the network is
 * available, chains two background GET requests. The visitor request goes out only when the stored
 * visitor ID is "0"; its response then triggers the session request, whose ID and date are stored
 * through Utils. Responses are handled on the main thread in onPostExecute. Without network only a
 * toast is shown and neither request is made.
 */
package com.bh.deal.util;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONObject;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据
 *
 */
public class BaseApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null before the platform creates the application.
	 */
	private static BaseApplication mInstance = null;

	public static BaseApplication getInstance() {
		return mInstance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before init because PhoneUtils reads getInstance() when its class first loads,
		// which init can trigger through showToast; a null instance there would throw.
		mInstance = this;

		// Strings must be loaded before init, which reads API_HEAD and NETWORK_CONNECTION_PROMPT.
		StringConstants mStringConstants = new StringConstants(getResources());
		mStringConstants.initString();
		init();
	}

	private void init() {

		String softVersion = String.valueOf(VersionUtil.getVersionName());
		Utils.setDeviceInfo(android.os.Build.MODEL,
				android.os.Build.VERSION.RELEASE, softVersion);
		if (NetWorkUtil.isNetworkAvailable()) {
			getVisitorIdWhenStart();
		} else {
			PhoneUtils.showToast(StringConstants.NETWORK_CONNECTION_PROMPT);
		}
	}

	protected void getVisitorIdWhenStart() {

		// "0" means no visitor ID is stored; any other value skips the visitor request and goes
		// straight to the session request.
		if (Utils.getVisitorId().equals("0")) {
			// 获得访客ID的Task
			StringBuffer visitor_api = new StringBuffer();
			visitor_api.append(StringConstants.API_HEAD + "/api/visitor?");
			visitor_api.append("user_id=" + Utils.getUserId());
			visitor_api.append(Utils.addAnalyInfo());
			GetVisitorIdTask getVisitorIdTask = new GetVisitorIdTask();
			getVisitorIdTask.execute(visitor_api.toString());
		} else {
			getSessionIdWhenStart();
		}
	}


	class GetVisitorIdTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			try {
				if (jsonObject != null) {
					if (jsonObject.has("visitor_id")) {
						String visitor_id = jsonObject.getString("visitor_id");
						Utils.setVisitorId(visitor_id);

					} else {
						// A response without visitor_id stores "0", so the next start asks again.
						Utils.setVisitorId("0");
					}
					// Runs only for a non-null response, so a null visitor response leaves the
					// session unrequested.
					getSessionIdWhenStart();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	protected void getSessionIdWhenStart() {
		// 获得SessionID的Task
		StringBuffer session_api = new StringBuffer();
		session_api.append(StringConstants.API_HEAD + "/api/session?");
		session_api.append("user_id=" + Utils.getUserId());
		session_api.append(Utils.addAnalyInfo());
		// Uses the visitor ID stored just before, which is why the session request follows the
		// visitor task.
		session_api.append("&visitor_id=" + Utils.getVisitorId());
		session_api.append("&v=a");
		session_api.append(Utils.getDeviceInfo());
		GetSessionIdTask sessionIdTask = new GetSessionIdTask();
		sessionIdTask.execute(session_api.toString());
	}

	class GetSessionIdTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			return NetWorkUtil.doGet(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {

				// A response lacking either key leaves that stored value unchanged.
				if (result != null) {
					if (result.has("session_id")) {
						String session_id = result.getString("session_id");
						Utils.setSessionId(session_id);

					}
					if (result.has("session_date")) {
						String session_date = result.getString("session_date");
						Utils.setSessionDate(session_date);
					}
				} else {
					// A null response resets both stored values to "0".
					Utils.setSessionId("0");
					Utils.setSessionDate("0");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

}

/*
 * Copies localized strings from the app's resources into public static fields so any code can read
 * them without a Context. A caller builds it with Resources and calls initString once; until then
 * every field is null. BaseApplication does this in onCreate before it uses API_HEAD to build
 * request URLs.
 */
package com.bh.deal.util;

import android.content.res.Resources;

import com.priletra.deal.R;

public class StringConstants {
	/**
	 * Held only to feed initString.
	 */
	private Resources mRes;

	public StringConstants(Resources resources) {
		mRes = resources;
	}
	/**
	 * Shared app-wide; each initString call overwrites every field, so the last Resources used
	 * win.
	 */
	public static String API_HEAD;
	public static String CURRENCY_SYMBOL;
	public static String COUNTRY;
	public static String WARNING;
	public static String CANCEL;
	public static String NETWORK_CONNECTION_PROMPT;
	public static String LOGINING;
	public static String LOGIN_SUCCESS;
	public static String EMAIL_FORMAT_ERROR;
	public static String LOADING;
	public static String OK;
	public static String SEARCH_FOR_DEALS;
	public static String SEARCH_RESULT;
	public static String CANCELED;
	public static String DOWNLOADING;
	public static String WAITING;
	public static String NO_PASSWORD;
	public static String NO_EMAIL;
	public static String ALL;
	public static String ALL_DEALS;
	public static String TODAY_DEALS;

	/**
	 * Reads each field from its string resource in order; a missing resource makes getString throw
	 * Resources.NotFoundException, leaving the fields after it unset.
	 */
	public void initString() {

		CANCEL = mRes.getString(R.string.cancel);
		NETWORK_CONNECTION_PROMPT = mRes
				.getString(R.string.network_connection_prompt);
		LOGINING = mRes.getString(R.string.logining);
		LOGIN_SUCCESS = mRes.getString(R.string.login_success);
		EMAIL_FORMAT_ERROR = mRes.getString(R.string.email_format_error);
		LOADING = mRes.getString(R.string.loading);
		// Prefixes every request URL built in BaseApplication.
		API_HEAD = mRes.getString(R.string.api_head);
		CURRENCY_SYMBOL = mRes.getString(R.string.currency_symbol);
		OK = mRes.getString(R.string.ok);
		SEARCH_FOR_DEALS = mRes.getString(R.string.search_for_deals);
		SEARCH_RESULT = mRes.getString(R.string.search_result);
		CANCELED = mRes.getString(R.string.canceled);
		DOWNLOADING = mRes.getString(R.string.downloading);
		WAITING = mRes.getString(R.string.waiting);
		NO_PASSWORD = mRes.getString(R.string.no_password);
		NO_EMAIL = mRes.getString(R.string.no_email);
		ALL = mRes.getString(R.string.all);
		ALL_DEALS = mRes.getString(R.string.all_deals);
		TODAY_DEALS = mRes.getString(R.string.today_deals);
		WARNING = mRes.getString(R.string.warning);
		COUNTRY = mRes.getString(R.string.country);
	}

}

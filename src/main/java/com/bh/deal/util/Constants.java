/*
 * Compile-time constants: a cache directory name, an animation switch, preference keys with empty
 * defaults for device details, and status codes for the upgrade check.
 */
package com.bh.deal.util;

/**
 * 常量
 *
 */
public final class Constants {

	public static final String BASE_CACHE_PATH = "priceoz";
	/**
	 * Changing this needs a rebuild of users, since final primitive constants are inlined where
	 * they are read.
	 */
	public static final boolean isDisplayAnim = false;

	// Perferences
	public static final String USER_INFO_PREF = "user_info_pref";
	public static final String PREF_CITY_INFO = "pref_city_info";
	public static final String USER_DEV_MODE = "user_dev_mode";
	public static final String USER_DEV_OS_VS = "user_dev_os_version";
	public static final String USER_DEV_APP_VS = "user_dev_app_version";
	public static final String USER_SESSION_DATE = "user_session_date";
	/**
	 * Empty strings are the fallbacks for the three device keys above.
	 */
	public static final String USER_DEV_MODE_DEF = "";
	public static final String USER_DEV_OS_VS_DEF = "";
	public static final String USER_DEV_APP_VS_DEF = "";

	// 版本更新中：是否需要升级
	public static final int UPGRADE_NEEDED = 1;
	/**
	 * Codes 1 to 4 are distinct, so each upgrade outcome can be told apart by value.
	 */
	public static final int UPGRADE_CANCEL = 2;
	// 版本更新中：已是最新版本
	public static final int UPGRADE_LATEST = 3;
	// 版本更新中：确认升级
	public static final int UPGRADE_SURE = 4;


}

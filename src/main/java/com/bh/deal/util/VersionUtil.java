/*
 * Reads the running app's version from the package manager's entry for BaseApplication's own
 * package, with flags 0.
 */
package com.bh.deal.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * The app's version, from its package info.
 *
 */
public class VersionUtil {

	public static String getVersionName() {
		return getPackageInfo().versionName;
	}

	/**
	 * Package-private so that Utils can read versionCode through it.
	 */
	static PackageInfo getPackageInfo() {
		try {
			BaseApplication app = BaseApplication.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

}

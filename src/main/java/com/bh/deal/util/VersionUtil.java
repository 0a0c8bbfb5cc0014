package com.bh.deal.util;

import android.content.pm.PackageManager.NameNotFoundException;

/**
 * The app's version, from its package info.
 *
 */
public class VersionUtil {

	public static String getVersionName() {
		try {
			BaseApplication app = BaseApplication.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

}

package com.bh.deal.imageloader;

import android.content.Context;

import com.bh.deal.activity.CacheManager;

import java.io.File;

/**
 * The downloaded images on disk, kept in CacheManager's folder so that its size and clearing cover them.
 */
public class FileCache {

	private CacheManager mCacheManager;

	public FileCache(Context context) {
		mCacheManager = CacheManager.getInstance(context.getApplicationContext());
	}

	/**
	 * The file holding the image at url, named by the url's hash; it may not exist yet.
	 */
	public File getFile(String url) {
		return new File(mCacheManager.getCacheDir("images"), String.valueOf(url.hashCode()));
	}

	/**
	 * @return size of the cache in KB, rounded up so that a cache with any file is not shown as 0
	 */
	public int getCacheSize() {
		return (int) Math.ceil(mCacheManager.getCacheSize());
	}

	/**
	 * Deletes all cached files.
	 */
	public void clear() {
		mCacheManager.clearCache();
	}
}

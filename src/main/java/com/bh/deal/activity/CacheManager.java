/*
 * Singleton that finds the app's cache folder, on external storage when it is mounted and in the
 * context's internal cache dir otherwise, and measures or empties it. Both size and clearing walk
 * the folder tree recursively, and the folder is created if it is missing.
 */
package com.bh.deal.activity;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bh.deal.util.Constants;

import java.io.File;

/**
 * 缓存文件的管理
 */
public class CacheManager {
	/**
	 * Static context taken from the first getInstance call; getInternalCacheDir relies on it.
	 */
	private static Context mContext = null;

	private static CacheManager mInstance = null;

	private static final String Tag = "CacheManager";

	private CacheManager() {

	}

	public static CacheManager getInstance(Context context) {
		// Only the first call sets the context; later calls return the same instance and ignore
		// their argument.
		if (null == mInstance) {
			mInstance = new CacheManager();
			mContext = context;
		}
		return mInstance;
	}

	/**
	 * 清空所有缓存的文件
	 * */
	public void clearCache() {
		File cache = new File(getDir().getAbsolutePath() + File.separator
				+ Constants.BASE_CACHE_PATH);

		// Made if missing, so listing gives an empty array rather than nothing.
		if (!cache.exists()) {
			cache.mkdirs();
		}
		File[] fileLists = cache.listFiles();
		if (fileLists == null)
			return;
		// Only files are deleted; subfolders are emptied but stay.
		for (File subFile : fileLists) {
			if (subFile.isDirectory())
				deleteFiles(subFile);
			else
				subFile.delete();
		}
	}

	/**
	 * 得到缓存文件的大小
	 * 
	 * @return size KB
	 * */
	public float getCacheSize() {
		File cache = new File(getDir().getAbsolutePath() + File.separator
				+ Constants.BASE_CACHE_PATH);

		if (!cache.exists()) {
			cache.mkdirs();
		}
		Log.d(Tag, "cache dir path : " + cache);
		long cSize = 0;
		File[] fileLists = cache.listFiles();

		// null when the folder could not be made or listed, which counts as 0.
		if (fileLists == null)
			return 0;
		for (File subFile : fileLists) {
			if (subFile.isDirectory())
				cSize += getDirSize(subFile);
			else
				cSize += subFile.length();
		}
		// Bytes to KB, e.g. 2048 bytes gives 2.0.
		float size = (cSize / (float) PER);
		Log.d(Tag, "cache size ----->" + size);
		return size;
	}

	private static final int PER = 1024;

	// 遍历所有文件
	private void deleteFiles(File f) {
		File[] fileLists = f.listFiles();
		if (fileLists == null)
			return;
		for (File subFile : fileLists) {
			if (subFile.isFile())
				subFile.delete();
			else
				deleteFiles(subFile);
		}
	}

	// 遍历文件夹
	private long getDirSize(File dir) {
		long size = 0;
		// A folder that cannot be listed counts as 0 bytes.
		File[] lists = dir.listFiles();
		if (lists != null) {
			for (File f : lists) {
				if (f.isFile())
					size += f.length();
				else
					size += getDirSize(f);
			}
			return size;
		} else
			return 0;
	}

	/**
	 * Returns the named subfolder of the cache folder, creating it if needed.
	 */
	public File getCacheDir(String directory) {
		File cache = new File(getDir().getAbsolutePath() + File.separator
				+ Constants.BASE_CACHE_PATH + File.separator + directory);
		Log.d(Tag, "cache path -------->" + cache.getAbsolutePath());
		if (!cache.exists()) {
			cache.mkdirs();
		}
		return cache;
	}

	public File getDir() {
		// External storage root when mounted, else the context's internal cache dir.
		return isExternalStorageAvailable() ? Environment
				.getExternalStorageDirectory() : getInternalCacheDir();
	}

	public boolean isExternalStorageAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public File getInternalCacheDir() {
		return mContext.getCacheDir();
	}

}

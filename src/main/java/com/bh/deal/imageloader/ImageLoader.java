package com.bh.deal.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.priletra.deal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts pictures by url into ImageViews: from memory, else from the file cache, else downloaded,
 * the last two on a background thread.
 */
public class ImageLoader {

	/**
	 * Shared by all loaders, limited to an eighth of the heap.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The url each view last asked for, so a late picture does not land in a view that moved on.
	 */
	private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private FileCache mFileCache;

	public ImageLoader(Context context) {
		mFileCache = new FileCache(context);
	}

	/**
	 * Shows the picture at url in imageView, with a placeholder until it is loaded.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		mImageViews.put(imageView, url);
		Bitmap cached = sMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(R.drawable.grid_item_loading_picture);
		sExecutor.submit(new Runnable() {
			@Override
			public void run() {
				if (!isWanted(url, imageView)) {
					return;
				}
				final Bitmap bitmap = returnBitmap(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && isWanted(url, imageView)) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private boolean isWanted(String url, ImageView imageView) {
		return url.equals(mImageViews.get(imageView));
	}

	/**
	 * The picture at url from memory or the file cache, else downloaded now; null when it can't be had.
	 */
	public Bitmap returnBitmap(String url) {
		Bitmap bitmap = sMemoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = mFileCache.getFile(url);
		bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null) {
			try {
				download(url, file);
			} catch (Exception e) {
				return null;
			}
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		if (bitmap != null) {
			sMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * Writes the response body to a temporary file first, so no half-written picture is ever read.
	 */
	private void download(String url, File file) throws Exception {
		File part = new File(file.getPath() + "." + Thread.currentThread().getId());
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try {
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			}
			part.renameTo(file);
		} finally {
			part.delete();
			conn.disconnect();
		}
	}
}

/*
 * Volley's ImageLoader reads and writes decoded bitmaps here by URL. LruCache evicts the least
 * recently used ones once their summed sizes pass the limit.
 */
package com.bravalin;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The ImageLoader's memory cache, sized by the bitmaps' byte counts.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap) {
		// A 4x4 ARGB_8888 bitmap counts 64 toward maxBytes, so the limit is in bytes, not in
		// entries.
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}

/*
 * Lazily builds and hands out one shared Universal Image Loader, configured on first use with
 * memory and disk caching, a blank placeholder while loading and on failure, and a fade-in
 * display.
 */
package com.zalteria.app.utils;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.onlinenotifier.R;
import com.zalteria.app.App;

public class ImgLoader
{
	private static ImageLoader INSTANCE;

	/**
	 * Synchronized so concurrent first calls configure and init the loader only once; later calls
	 * return the stored instance.
	 */
	public synchronized static ImageLoader get()
	{
		if (INSTANCE == null)
		{
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

			builder.cacheInMemory(true).cacheOnDisk(true);
			builder.showImageOnLoading(R.drawable.img_blank);
			builder.showImageOnFail(R.drawable.img_blank);

			// A 250 ms fade, applied to images loaded from network and disk but not to
			// memory-cache hits.
			builder.displayer(new FadeInBitmapDisplayer(250, true, true, false));

			// The same 2 MB limit is given to both the LRU cache and the configured memory size.
			final int cacheSize = 2 * 1024 * 1024;

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(App.CONTEXT)
					.memoryCache(new LruMemoryCache(cacheSize)) // 2MB
					.memoryCacheSize(cacheSize) // 2MB
					.diskCacheSize(50 * 1024 * 1024) // 50MB
					.defaultDisplayImageOptions(builder.build())
					.build();

			INSTANCE = ImageLoader.getInstance();
			INSTANCE.init(config);
		}

		return INSTANCE;
	}
}

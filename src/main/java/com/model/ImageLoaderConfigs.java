/*
 * Sets up the Universal Image Loader singleton and two shared display option sets. initImageLoader
 * must run before any image load or getImgLocPath call. It configures the disk cache in the app's
 * image cache directory with MD5-hashed file names, newest-first task order and a custom
 * downloader, then fills both static option fields.
 */
package com.model;

import android.content.Context;

import com.dorlarex.ireader.R;
import com.lorrarix.CacheHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class ImageLoaderConfigs {

	public static	DisplayImageOptions	displayImageOptions;
	public static DisplayImageOptions displayImageOptionsBg;
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
		builder.threadPriority(Thread.NORM_PRIORITY); 
		builder.denyCacheImageMultipleSizesInMemory();
		// The disk cache has no size limit, so cached files stay until something else removes
		// them.
		builder.discCache(new UnlimitedDiskCache(CacheHandler.getImageCacheDir(context)));
		builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// LIFO runs the most recently queued request first.
		builder.tasksProcessingOrder(QueueProcessingType.LIFO);
		builder.imageDownloader(new AuthImageDownloader(context));
		ImageLoaderConfiguration configuration = builder.build();
		ImageLoader.getInstance().init(configuration);
		initDisplayImageOptions();
	}
	
	public static void initDisplayImageOptions() {
		displayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		
		// Same caching as displayImageOptions, but shows the default background while loading, on
		// failure and for an empty URI.
		displayImageOptionsBg = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.bg_default)
		.showImageOnFail(R.mipmap.bg_default)
		.showImageOnLoading(R.mipmap.bg_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}
	
	public static String getImgLocPath(String url){
		// Returns the path where the disk cache stores, or would store, the image for url, named
		// by the MD5 generator configured above.
		File file = ImageLoader.getInstance().getDiscCache().get(url);
		return file.getPath();
	}
}

/*
 * Image downloader for the image loader; it only passes the context to BaseImageDownloader.
 */
package com.model;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * 图片加载器的下载器
 */
public class AuthImageDownloader extends BaseImageDownloader {

	public AuthImageDownloader(Context context) {
		super(context);
	}
}

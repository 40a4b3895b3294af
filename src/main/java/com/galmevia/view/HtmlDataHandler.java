/*
 * Lazily created shared handler. It writes answer text to a file named answer in the core's cache
 * directory, replacing earlier contents, and can ask the cache handler to record a change. It then
 * marks the data as needing a reload.
 */
package com.galmevia.view;

import android.content.Context;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 将答案数据保存到PDF缓存目录下
 *
 */
public class HtmlDataHandler {
	
	/**
	 * 当数据不统一时表示需要重新加载数据<br/>
	 * 等于TRUE的时候需要重新更新
	 */
	private boolean mNeedLoad = true;
	
	private static HtmlDataHandler handler;
	
	public static HtmlDataHandler getInstance(){
		if(handler == null){
			handler = new HtmlDataHandler();
		}
		return handler;
	}
	
	public void saveData(Context context, MuPDFCore core, String str, boolean isSetChange) throws Exception{
		File file = new File(core.getPDFCacheHandler().getCacheDir(), "answer");
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(str.getBytes());
		fos.close();
		
		if(isSetChange){
			core.getPDFCacheHandler().saveChage();
		}
		
		mNeedLoad = true;
	}
}

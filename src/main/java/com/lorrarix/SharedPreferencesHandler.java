/*
 * Wraps two private SharedPreferences files: one holding a single version string and one holding a
 * per-book boolean keyed by the given book identifier.
 */
package com.lorrarix;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHandler {
	/** 版本 */
	private static final String Save_Version = "Version";
	/** 是否缩略图下载完成*/
	private static final String Save_BookThumbNailFinish = "BookThumbNailFinish";
	
	public static void logout(Context context){
		// Clearing stores an empty string, which is also what getVersion returns when nothing was
		// saved, so the two states read the same.
		saveVersion(context, "");
	}
	
	
	/**  保存版本号
	 * @param context
	 * @param version  版本号
	 */
	public static void saveVersion(Context context, String version) {
		SharedPreferences settings = context.getSharedPreferences(Save_Version, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("version", version);
		// commit writes synchronously on the calling thread and returns once the value is stored.
		editor.commit();
	}
	/**
	 * 获取缓存版本号
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Save_Version, Context.MODE_PRIVATE);
		
		return settings.getString("version", "");
	}
	
	
	/**
	 * 保存缩略图下载完成标志
	 * @param context
	 * @param md5BookUrl 
	 * @param isBookThumbFinsh
	 */
	public static void saveBookThumbFinsh(Context context, String md5BookUrl, boolean isBookThumbFinsh) {
		SharedPreferences settings = context.getSharedPreferences(Save_BookThumbNailFinish, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Each book is its own key in the shared file, so setting one book's flag leaves the
		// others untouched.
		editor.putBoolean(md5BookUrl, isBookThumbFinsh);
		editor.commit();
	}
	/**
	 * 获取是否缓存缩图下载完成
	 * @param context
	 * @return
	 */
	public static boolean getBookThumbFinsh(Context context, String md5BookUrl) {
		SharedPreferences settings = context.getSharedPreferences(Save_BookThumbNailFinish, Context.MODE_PRIVATE);
		
		// A book never saved reads as false.
		return settings.getBoolean(md5BookUrl, false);
	}
}

/*
 * Singleton that lazily parses the version JSON saved in shared preferences and returns string
 * fields from its data object.
 */
package com.model;

import android.content.Context;

import com.lorrarix.SharedPreferencesHandler;

import org.json.JSONObject;

public class VersionManager {
	
	private static VersionManager mVersionManager;
	private JSONObject mVersionObj;
	
	public static VersionManager getInstance(){
		
		if(mVersionManager == null){
			synchronized(VersionManager.class){
				if(mVersionManager == null){
					mVersionManager = new VersionManager();
				}
			}
		}
		return mVersionManager;
		
	}
	
	/**
	 * Parsing is retried on each call until a data object is found, then kept for the life of the
	 * process; a missing key or a failed parse gives an empty string.
	 */
	public String getVersonParams(Context context,String key){
		
		if(mVersionObj == null){
			try {
				mVersionObj = new JSONObject(SharedPreferencesHandler.getVersion(context)).optJSONObject("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String str = "";
		if(mVersionObj != null){
			str = mVersionObj.optString(key);
		}
		return str;
		
	}
}

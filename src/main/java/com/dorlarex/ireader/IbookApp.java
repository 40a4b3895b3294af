/*
 * Initializes the image loader and hands the application context to Loader when the app starts. It
 * also keeps a list of activities that register and unregister themselves, so all but one named
 * class can be finished at once.
 */
package com.dorlarex.ireader;

import android.app.Activity;
import android.app.Application;

import com.model.ImageLoaderConfigs;
import com.model.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：初始化图片加载器与下载器，统一管理打开的activity
 */
public class IbookApp extends Application {

	private List<Activity> mActivityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderConfigs.initImageLoader(this);
		Loader.setApplicationContext(this);
	}

	public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/**
	 * 关闭除className之外的所有activity
	 */
	public void removeActivityWithoutByName(String className) {
		// A copy, since a finished activity removes itself from the list in onDestroy.
		for (Activity activity : new ArrayList<Activity>(mActivityList)) {
			// Compares the fully qualified class name from getName, so callers must pass the
			// package-qualified name.
			if (!activity.getClass().getName().equals(className)) {
				activity.finish();
			}
		}
	}
}

/*
 * Gives a FrameLayout empty implementations of the task, loader and zip listener callbacks, so a
 * subclass can be passed as any of the three listeners and override only the events it handles.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.model.Loader;
import com.model.ZipManager;
import com.caltevex.TaskListener;
import com.caltevex.TaskType;

public class BookPageBaseView extends FrameLayout implements TaskListener,
		Loader.LoaderTaskListener, ZipManager.ZipListener {

	public BookPageBaseView(Context context) {
		super(context);
	}

	public BookPageBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The loader callbacks report one download per url: start, progress, result, cancel and error.
	 */
	@Override
	public void taskLoadStarted(String url) {
	}

	@Override
	public void taskLoading(String url, int downLoaded, int allSize, long speed,
			String progress) {
	}

	@Override
	public void taskLoadFinished(String url, Object result) {
	}

	@Override
	public void taskLoadCanceled(String url) {
	}

	@Override
	public void taskLoadError(String url, String msg) {
	}

	/**
	 * The task callbacks are keyed by TaskType rather than url.
	 */
	@Override
	public void taskStarted(TaskType taskType) {
	}

	@Override
	public void taskFinished(TaskType taskType, Object result, boolean isError) {
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
	}

	/**
	 * The zip callbacks have the same url-keyed shape as the loader ones.
	 */
	@Override
	public void zipStarted(String url) {
	}

	@Override
	public void zipFinished(String url, Object result) {
	}

	@Override
	public void zipCanceled(String url) {
	}

	@Override
	public void zipError(String url, String msg) {
	}

}

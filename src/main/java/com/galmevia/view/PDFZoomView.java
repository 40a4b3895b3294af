/*
 * Zoomable wrapper holding one white PageView for the core. Resizes are passed on to the page.
 * Each scale step drops the page's patch and applies the zoom factor mScaleCount as magnification
 * to the page's overlay group. Patch drawing starts once layout finishes.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ScaleGestureDetector;

import com.artifex.mupdfdemo.MuPDFCore;

public class PDFZoomView extends ZoomView {
	private PageView mPageView;
	private MuPDFCore mCore;

	public PDFZoomView(Context context, MuPDFCore core) {
		super(context);
		mCore = core;
		openBrowse();
		setBackgroundColor(Color.TRANSPARENT);
		mPageView = new PageView(context, core);
		mPageView.setBackgroundColor(Color.WHITE);
		addView(mPageView);
	}

	public MuPDFCore getMuPDFCore() {
		return mCore;
	}

	public PageView getPageView() {
		return mPageView;
	}

	@Override
	protected void onResize(Rect windowRect) {
		super.onResize(windowRect);
		mPageView.onResize(windowRect);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The patch is removed before super.onScale changes the zoom.
		mPageView.removePatch();
		boolean result = super.onScale(detector);
		// 缩放
		if (mPageView.getAppendViewGoup() != null) {
			mPageView.getAppendViewGoup().setManify(mScaleCount);
		}
		return result;
	}

	@Override
	protected void onFinishLayout() {
		super.onFinishLayout();
		//开始绘制
		mPageView.startDrawPatch();
	}
}

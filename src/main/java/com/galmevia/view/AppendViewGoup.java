/*
 * Container that stacks a page's overlay views at full size, hands each one the shared core, and
 * scales itself as a whole. Its base scale accumulates across onResize calls and is written back
 * to the core's resizeScale. The first constructor reads that value, so new groups start at the
 * current scale. setManify multiplies a temporary magnification on top without changing the base.
 */
package com.galmevia.view;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.MuPDFCore;

/**
 * 
 * View集合
 *
 */
public class AppendViewGoup extends FrameLayout implements PDFViewNotify.NotifyExecutor {

	private AppendView[] mAppendViews;
	
	private MuPDFCore mCore;
	
	private float mScale = 1;
	
	public AppendViewGoup(Context context, MuPDFCore core) {
		super(context);
		mCore = core;
		mScale = mCore.resizeScale;
		setScaleX(mScale);
		setScaleY(mScale);
	}
	
	public AppendViewGoup(Context context, MuPDFCore core, boolean fullScreen) {
		super(context);
		mCore = core;
	}
	
	public void setAppendViews(AppendView... views){
		mAppendViews = views;
		if(mAppendViews != null){
			// Views are added from last to first, so index 0 becomes the last child and is drawn
			// on top.
			for(int i = mAppendViews.length - 1; i >= 0; i--){
				try {
					if(mAppendViews[i] != null){
						mAppendViews[i].setMUPDFCore(mCore);
						addView(mAppendViews[i], new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	public AppendView[] getAppendViews(){
		return mAppendViews;
	}

	public void onResize(float scale) {
		mScale *= scale;
		mCore.resizeScale = mScale;
		
		// A width of 0 means there has been no layout yet, so the scale is applied on the next
		// global layout and the listener then removes itself.
		if(getWidth() == 0){
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					setScaleX(mScale);
					setScaleY(mScale);
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}else{
			setScaleX(mScale);
			setScaleY(mScale);
		}
	}
	
	public void setManify(float manify){
		setScaleX(mScale * manify);
		setScaleY(mScale * manify);
	}

	@Override
	public void notifyAllViews(int type, Object... obj) {
		if (mAppendViews != null) {
			for (PDFViewNotify.OnNotifyListener l : mAppendViews) {
				l.onNotify(type, obj);
			}
		}
	}
	
}

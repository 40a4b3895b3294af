/*
 * Base overlay layer drawn over a PDF page. It holds the shared MuPDFCore and tracks which page it
 * shows, either as a page number or as a file path. On its first draw it derives two scale factors
 * by comparing its own width with the core's page width. It reacts to notification codes by
 * calling overridable hooks such as loadData, saveAsync and refreshPage. The owning group supplies
 * the core through setMUPDFCore, and this must happen before the first onDraw because onDraw reads
 * mCore.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.MuPDFCore;

public class AppendView extends FrameLayout implements PDFViewNotify.OnNotifyListener {
	
	protected MuPDFCore mCore;
	/**
	 * Starts at -999999 so that the first showPage with any other Integer counts as a change.
	 */
	protected int mPage = -999999;
	protected String mFilePath;
	
	/**
	 *
	 * 传入的源Size * mSourceScale 就是屏幕能显示的大小<br/>
	 * 屏幕坐标 / mSourceScale 就是源图坐标
	 */
	protected float mSourceScale = 0;
	/**
	 * 
	 * 将源图按照一定的缩放比例进行压缩<br/>
	 * 源大小 /2 / mScale 就是矢量图的原始尺寸
	 */
	protected float mScale;
	
	/**
	 * 页码标记，页码是String 和 Integer的时候来区分
	 */
	protected Object mPageTag;
	
	/**
	 * 为true时，showPage不更新保存的页码
	 */
	protected boolean mIsResetPage = false;

	public AppendView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void resetPage(){
		mIsResetPage = true;
		showPage(mPageTag);
	}
	
	/**
	 * 在传什么之前判断类型
	 * @return 是否需要更新视图
	 */
	public boolean showPage(Object obj){
		// A String tag always returns true. An Integer equal to mPage returns false and leaves
		// mFilePath as it is. After resetPage, the stored tag and page stay untouched and true is
		// returned.
		boolean isShow = true;
		
		if(mIsResetPage){
			mIsResetPage = false;
		}else{
			mPageTag = obj;
			if(obj instanceof String){
				mFilePath = (String) obj;
			}
			
			if(obj instanceof Integer){
				if(mPage == (Integer) obj){
					return false;
				}
				mPage = (Integer) obj;
				mFilePath = null;
			}
		}
		return isShow;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Scales are computed only while mScale is still 0, so loadData runs once per view unless
		// changeScale recomputes them. Example: a view width of 1080 and a core width of 540 give
		// mSourceScale 2 and mScale 540/1080/2 = 0.25.
		if(mScale == 0){
			mSourceScale = (float) getWidth() / mCore.getWidth();
			mScale = (float) mCore.getWidth() / getWidth() / 2;
			
			loadData();
		}
	}
	
	protected void changeScale(){
		mSourceScale = (float) getWidth() / mCore.getWidth();
		mScale = (float) mCore.getWidth() / getWidth() / 2;
		
		loadData();
	}
	
	public float getScale(){
		return mScale;
	}
	
	public float getSourceScale(){
		return mSourceScale;
	}

	protected void loadData() {
		
	}
	
	public void setMUPDFCore(MuPDFCore core){
		mCore = core;
	}
	
	public MuPDFCore getMUPDFCore(){
		return mCore;
	}
	
	public void recycle(){
		
	}
	
	public void saveAsync(){
		
	}
	
	@Override
	public boolean onNotify(int type, Object... obj) {
		boolean isDeal = false;
		switch (type) {
		case PDFViewNotify.recycle:
			recycle();
			isDeal = true;
			break;
		case PDFViewNotify.saveAsync:
			saveAsync();
			isDeal = true;
			break;
		case PDFViewNotify.refresh:
			refreshPage();
			isDeal = true;
			break;
		case PDFViewNotify.showPage:
			// Expects the first argument to be an Integer page number; any other type fails the
			// cast.
			showPage((Integer) obj[0]);
			isDeal = true;
			break;
		case PDFViewNotify.saveSync:
			saveSync();
			isDeal = true;
			break;
		case PDFViewNotify.resetPage:
			resetPage();
			isDeal = true;
			break;
		default:
			break;
		}
		// True only for the six codes handled above; other codes, such as cleanPaint, return
		// false.
		return isDeal;
	}
	
	public void saveSync(){
		
	}
	
	public void refreshPage(){
		
	}
	
	/**
	 * 更新各个大小
	 * @param scale 变化的比例
	 */
	public void onResize(float scale){
		
	}
	
	/**
	 * 对视图内控件大小做处理
	 * @param scale
	 */
	public void scaleViewsSize(float scale){
		
	}
	
	/**
	 * 转换MotionEvent
	 * @param ev 原始点击事件
	 * @param offsetx x轴偏移量
	 * @param offsety y轴偏移量
	 * @return 偏移后的点击事件
	 */
	@SuppressLint({"NewApi", "Recycle"})
	public MotionEvent createMotionEvent(MotionEvent ev, float offsetx, float offsety) {
		int pointNum = ev.getPointerCount();
		PointerProperties[] props = new PointerProperties[pointNum];
		PointerCoords[] coords = new PointerCoords[pointNum];
		for (int index = 0; index < pointNum; index++) {
			PointerProperties prop = new PointerProperties();
			ev.getPointerProperties(index, prop);
			props[index] = prop;

			PointerCoords coord = new PointerCoords();
			ev.getPointerCoords(index, coord);

			// The other axis values come from getPointerCoords; only x and y are shifted, and this
			// is done for every pointer.
			coord.x = ev.getX(index) + offsetx;
			coord.y = ev.getY(index) + offsety;
			
			coords[index] = coord;
		}
		MotionEvent evNew = MotionEvent.obtain(ev.getDownTime(), ev
				.getEventTime(), ev.getAction(), ev.getPointerCount(),
				props, coords, ev.getMetaState(), ev
						.getButtonState(), ev.getXPrecision(), ev
						.getYPrecision(), ev.getDeviceId(), ev
						.getEdgeFlags(), ev.getSource(), ev.getFlags());
		return evNew;
	}
}

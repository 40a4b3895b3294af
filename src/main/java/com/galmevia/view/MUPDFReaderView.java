/*
 * Reader view for one document. The constructor opens a MuPDFCore from the path and key,
 * configures it, and sets page spacing; if opening fails, mCore is left null. Quick taps are
 * posted on the EventBus, and notifications are fanned out to every page's overlay group and page
 * view. A named section is reached by saving, switching the core's page number, and then selecting
 * the matching index.
 */
package com.galmevia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdfdemo.MuPDFCore;
import com.model.EventEntity;
import com.model.EventType;
import com.util.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MUPDFReaderView extends ReaderView implements PDFViewNotify.NotifyExecutor{
	
	private Context mContext;
	public static final int INVALIB_PAGENUM = 999999;
	private MuPDFCore mCore;
	protected AlertDialog.Builder mAlertBuilder;
	protected String mFileName;
	public MUPDFReaderView(Context context, String filPath, String key) {
		super(context);
		mFileName = filPath;
		mContext = context;
		mAlertBuilder = new AlertDialog.Builder(context);
		mCore = openFile(mFileName, key);
		if (mCore != null) {
			if (mCore != null && mCore.needsPassword())
				mCore.authenticatePassword("PDF_PASSWORD_PLACEHOLDER");
			mCore.genConfig(mContext);
			mSpacing = Utils.dipToPixels(mContext, 10);
		}
	}
	
	float mEventX;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mEventX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			// 左右距离小于10且按下时长小于200ms视为点击
			if(Math.abs(ev.getX() - mEventX) < 10 && ev.getEventTime() - ev.getDownTime() < 200){
				EventBus.getDefault().post(new EventEntity(EventType.EventType_PackupBar, 0));
			}
			break;
		}
		
		// Always defers to the parent, so tap detection never changes whether the touch is
		// intercepted.
		return super.onInterceptTouchEvent(ev);
	}
	

	protected MuPDFCore openFile(String path, String key) {
		mFileName = path;
		try {
			mCore = new MuPDFCore(mContext, path, key);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return mCore;
	}
	
	public MuPDFCore getMuPDFCore(){
		return mCore;
	}

	public void setCore(MuPDFCore core) {
		this.mCore = core;
	}

	public MuPDFCore getCore() {
		return this.mCore;
	}
	
	public void setDisplayedViewIndex(int i) {
		super.selectPosition(i);
	}

	@Override
	public void notifyAllViews(int type, Object... obj) {
		List<View> currentViews = getAllViews();
		for(View view : currentViews){
			// Assumes every managed view is a PDFZoomView; the overlay group is notified before
			// its page view.
			PageView pageView = ((PDFZoomView)view).getPageView();
			
			AppendViewGoup appendViewGoup = pageView.getAppendViewGoup();
			if(appendViewGoup != null){
				appendViewGoup.notifyAllViews(type, obj);
			}
			
			pageView.onNotify(type, obj);
		}
	}
	
	/**
	 * 跳转到指定章节
	 * @param pagenum 页码标识
	 */
	public void setDisplayedViewPageNum(String pagenum){
		// Saving first lets pages store their state before the core switches to the new page
		// number.
		notifyAllViews(PDFViewNotify.saveAsync);//保存数据
		mCore.chagePageNum(pagenum);
		int i = mCore.getPage(pagenum);
		setDisplayedViewIndex(i);
		// Only a view that is currently shown and whose key equals the new index gets
		// onItemRefresh.
		if(mOnItemSelectListener != null){
			for(int j=0;j<mViews.size();j++){
				View view = mViews.valueAt(j);
				if(mShowViews.contains(view)){
					if(i == mViews.keyAt(j)){
						mOnItemSelectListener.onItemRefresh(i, view);
					}
				}
			}
		}
	}
}

/*
 * Shows one PDF page rendered by MuPDFCore as two stacked ImageViews: a whole-page bitmap, and a
 * sharper "patch" bitmap that covers only the visible window, with an optional overlay group on
 * top. The first onResize computes the fit scale and starts the whole-page render, setPage
 * re-renders when the page changes, and startDrawPatch renders the visible window. Bitmaps are
 * filled on AsyncTask threads and handed to the ImageViews on the UI thread. A recycle
 * notification cancels both tasks and frees the bitmaps.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFCore;
import com.model.Definds;

public class PageView extends ViewGroup implements PDFViewNotify.OnNotifyListener{

    protected static final int BACKGROUND_COLOR = 0xFFFFFFFF;
    protected static final int PROGRESS_DIALOG_DELAY = 200;
    protected final Context        mContext;
    /**
     * Starts at the INVALID sentinel, so the first setPage with any real page differs from it and
     * triggers a render.
     */
    protected int                  mPage = INVALID;
    protected float                mSourceScale;
    protected MuPDFCore      mCore;
    protected static final int INVALID  = 9999999;
    /**
     * At most one task of each kind is kept; starting a new one cancels the previous one first.
     */
    private AsyncTask mDrawEntireTask,mDrawPatchTask;
    protected boolean mUsingHardwareAcceleration;
    private Bitmap mPreviewBm;
    private Bitmap mEntireBm,mPatchBm;
    /**
     * Where the patch image is laid out; while null, the patch image fills the view like the
     * whole-page image.
     */
    private Rect mPatchRect;
    protected Rect mShowRect;
    protected LinkInfo[] mLinks;
    protected boolean mHighlightLinks;
    protected static final int LINK_COLOR = 0x80FFCC88;
    protected PDFZoomView mZoomPageView;
    private ImageView mEntireImg,mPatchImg;
    protected AppendViewGoup mAppendViewGoup;
    protected View    mSearchView;    
    protected ReaderView mReaderView;
    /**
     * These bounds are 0 at construction, before layout, and are refreshed on the UI thread by
     * startDrawPatch before its task reads them.
     */
    int mWidth = getWidth();
    int mHeight = getHeight();
    int mLeft = getLeft();
    int mRight = getRight();
    int mTop = getTop();
	public PageView(Context c,MuPDFCore core) {
		super(c);
		
		mContext = c;
		mCore = core;
        setBackgroundColor(BACKGROUND_COLOR);
        mUsingHardwareAcceleration = android.os.Build.VERSION.SDK_INT >= 11;
        
        mEntireImg = new ImageView(c);
        mPatchImg = new ImageView(c);
        mEntireImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mPatchImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Children draw in add order, so the patch sits above the whole-page image, and an overlay
        // added later sits above both.
        this.addView(mEntireImg);
        this.addView(mPatchImg);
	}
	public void setAppendViewGoup(AppendViewGoup v){
		mAppendViewGoup = v;
		addView(v);
	}
	public void removeAppendViewGoup(){
		if(mAppendViewGoup!=null){
			removeView(mAppendViewGoup);
			mAppendViewGoup = null;
		}
	}
	public AppendViewGoup getAppendViewGoup(){
		return mAppendViewGoup;
	}
	public void onResize(Rect showRect){
		// The scale fits the page inside showRect while keeping its aspect ratio; for example, a
		// 600x800 page in a 1200x1200 rect gives min(2.0, 1.5) = 1.5.
		float sourceScale = Math.min((float)(showRect.width()) / (float)mCore.getWidth(), (float)(showRect.height()) / (float)mCore.getHeight());
		// The overlay gets the ratio of the new scale to the old one; this is skipped on the first
		// call, while mSourceScale is 0, to avoid dividing by zero.
		if(mSourceScale!=0 && mAppendViewGoup!=null)
			mAppendViewGoup.onResize(sourceScale/mSourceScale);
		mSourceScale = sourceScale;
		// The core view size is set only once, while it is still zero and the overlay has no
		// width; at scale 1.5 a 600x800 page gives 900x1200.
		if(mCore.viewWidth == 0 && (mAppendViewGoup==null||mAppendViewGoup.getWidth()==0)){
			mCore.viewWidth = (int)(mCore.getWidth()*mSourceScale);
			mCore.viewHeight = (int)(mCore.getHeight()*mSourceScale);
		}
		// Checked before mShowRect is assigned, so only the first resize starts a render.
		if(mShowRect==null)
			startParse();
		mShowRect = showRect;
		if(mPreviewBm!=null)
			mPatchImg.setImageBitmap(null);
	}
	private void startParse(){
		// Nothing renders until the core view width is known.
		if(mCore.viewWidth!=0){
			if (mDrawEntireTask != null)
				mDrawEntireTask.cancel(true);
			if (mDrawPatchTask != null)
				mDrawPatchTask.cancel(true);
			// Clearing both images keeps the previous page from showing while the new one renders.
			mEntireImg.setImageBitmap(null);
			mPatchImg.setImageBitmap(null);
			mDrawEntireTask = new AsyncTask() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
				@Override
				protected Object doInBackground(Object... params) {
					int[] pointF = Definds.getPointF(mCore, mPage);
					// The bitmap is reused only when its width matches the requested width.
					if(mEntireBm == null || mEntireBm.getWidth()!=pointF[0]){
						try {
							// 直接创建一个大bitmap，后续只需对此bitmap进行重绘即可，避免重复创建
							mEntireBm = Bitmap.createBitmap(pointF[0], pointF[1],Bitmap.Config.ARGB_8888);
						} catch (java.lang.OutOfMemoryError e) {
							if (mEntireBm != null)
								mEntireBm.recycle();
							mEntireBm = null;
						}
					}
					// Progress 0 is ignored in onProgressUpdate.
					publishProgress(0);
					if (!this.isCancelled()) {
						try {
							// Render the page in memory and display the bitmap
							mCore.drawPage(mPage, mEntireBm, pointF[0], pointF[1], 0, 0, pointF[0],pointF[1]);
						} catch (Exception e) {
						}
						// Publishing 1 hands the finished bitmap to mEntireImg on the UI thread.
						publishProgress(1);
					}
					return null;
				}
				@Override
				protected void onProgressUpdate(Object... values) {
					super.onProgressUpdate(values);
					if((Integer)(values[0]) == 0){

					}else if ((Integer)(values[0]) == 1){
						mEntireImg.setImageBitmap(mEntireBm);
					}
				}
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
				}
			};
			try {
				mDrawEntireTask.execute();
			} catch (Exception e) {
			}
		}
	}
	public void setPage(int page){
		if(mPage!=page){
			// The core is told the page's first page number before mPage changes.
			mCore.chagePageNum(mCore.getFirstPageNum(page));
			mPage = page;
			startParse();
		}
	}
	public void refreshPage(){
			startParse();
	}
	public int getPageNum(){
		return mCore.transPage(mPage);
	}
	public int getPage(){
		return mPage;
	}
	public float getSourceScale(){
        return mSourceScale;
	}
    public void removePatch(){
    	if(mPatchRect!=null){
    		mPatchRect = null;
    		mPatchImg.setImageBitmap(null);
    	}
    }
    /**
     * Expects onResize to have set mShowRect, because the background task reads it.
     */
    public void startDrawPatch(){
    	if (mDrawPatchTask != null)
    		mDrawPatchTask.cancel(true);
    	// The bounds as laid out now, read on the UI thread for the task.
    	mWidth = getWidth();
    	mHeight = getHeight();
    	mLeft = getLeft();
    	mTop = getTop();
		mDrawPatchTask = new AsyncTask() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Object doInBackground(Object... params) {
				// The patch takes the smaller of showRect and the view in each dimension; for
				// example, a 2000x3000 view in a 1080x1920 rect gives a 1080x1920 patch.
				int viewWidth = mShowRect.width()>mWidth?mWidth:mShowRect.width();
				int viewHeight = mShowRect.height()>mHeight?mHeight:mShowRect.height();
				try {
					mPatchBm = Bitmap.createBitmap(viewWidth, viewHeight,Bitmap.Config.ARGB_8888);
				} catch (Exception e) {
					return null;
				}catch (java.lang.OutOfMemoryError e) {
					if (mPatchBm != null)
						mPatchBm.recycle();
					mPatchBm = null;
					return null;
				}
				// When the view is smaller than showRect, the window starts at 0; otherwise it
				// starts at the view's offset. For example, mLeft = -500 gives l = 500, so the
				// patch covers x 500 to 1580.
				int l= mShowRect.width()>mWidth?0:Math.abs(mLeft);
				int t = mShowRect.height()>mHeight?0:Math.abs(mTop);
				Rect rect = new Rect();
				rect.left = l;
				rect.top = t;
				rect.right = l + viewWidth;
				rect.bottom = t + viewHeight;
				// The page is drawn at the full view size, and only the l, t, viewWidth,
				// viewHeight window is written into the patch bitmap.
				mCore.drawPage(mPage, mPatchBm, mWidth, mHeight, l, t,viewWidth, viewHeight);
				return rect;
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// No patch when its bitmap could not be made.
				if (result == null)
					return;
				mPatchRect = (Rect) result;
				mPatchImg.setImageBitmap(mPatchBm);
				// A new layout pass lets onLayout place the patch at mPatchRect.
				requestLayout();
			}
		};
		try {
			mDrawPatchTask.execute();
		} catch (Exception e) {
			
		}
    }
   
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int[] pointF = Definds.getPointF(mCore, mPage);
		for(int i=0;i<getChildCount();i++){
			View v = getChildAt(i);
			if(v==mEntireImg||v==mPatchImg){
				// The spec variables are overwritten in the loop; the images are added before any
				// overlay, so they are measured with the parent's size.
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		    	v.measure(widthMeasureSpec,heightMeasureSpec);
			}else{
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(pointF[0], MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(pointF[1], MeasureSpec.EXACTLY);
		    	v.measure(widthMeasureSpec,heightMeasureSpec);
			}
		}
		// The view sizes itself from the page dimensions and ignores the parent's spec.
		this.setMeasuredDimension(pointF[0], pointF[1]);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int[] pointF = Definds.getPointF(mCore, mPage);
		int w = r-l;
		int h = b-t;
		for(int i=0;i<getChildCount();i++){
			View v = getChildAt(i);
			if(v == mAppendViewGoup){
				// The overlay is centred; for example, w = 1200 and a page width of 900 give cl =
				// 150.
				int cl = (w - pointF[0])/2;
				int ct = (h - pointF[1])/2;
				v.layout(cl, ct, cl+pointF[0], ct+pointF[1]);				
			}else if(v == mPatchImg && mPatchRect!=null){
				mPatchImg.layout(mPatchRect.left,mPatchRect.top,mPatchRect.right,mPatchRect.bottom);
			}else{
				v.layout(0, 0, w, h);
			}
		}
	}
	
	@Override
	public boolean onNotify(int tag, Object... objs) {
		boolean b = true;
		switch (tag) {
		case PDFViewNotify.recycle:
			// The images are cleared before the bitmaps are recycled, so the views no longer point
			// at them.
			mPatchImg.setImageBitmap(null);
			mEntireImg.setImageBitmap(null);
			if(mDrawEntireTask!=null)
				mDrawEntireTask.cancel(true);
			if(mDrawPatchTask!=null)
				mDrawPatchTask.cancel(true);
			if(mEntireBm!=null && !mEntireBm.isRecycled())
				mEntireBm.recycle();
			if(mPreviewBm!=null && !mPreviewBm.isRecycled())
				mPreviewBm.recycle();
			break;
		default:
			// Only the recycle tag is reported as handled.
			b =false;
			break;
		}
		return b;
	}
}

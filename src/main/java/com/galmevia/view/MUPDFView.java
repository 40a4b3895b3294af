/*
 * Hosts a single MUPDFReaderView built from the path and key. When the document opens, it points
 * the cache handler at the given directory and adds the reader; otherwise the view stays empty.
 */
package com.galmevia.view;

import android.content.Context;
import android.widget.FrameLayout;

public class MUPDFView extends FrameLayout {
	protected String mPath;
	protected String mPdfCache;
	protected String mKey;
	protected MUPDFReaderView mDocView;
	protected int mPageSliderRes;
	protected Context mContext;

	public MUPDFView(Context context, String path, String pdfCache, String key) {
		super(context);
		mPath = path;
		mContext = context;
		mPdfCache = pdfCache;
		mKey = key;
		createUI();
	}

	public void createUI() {
		mDocView = new MUPDFReaderView(mContext, mPath, mKey);
		if (mDocView.getCore() != null) {
			mDocView.getMuPDFCore().getPDFCacheHandler().setPath(mPdfCache);
			addView(mDocView);
			int smax = Math.max(mDocView.getCore().countPages() - 1, 1);
			// Equals ceil(10 / smax) * 2; for 4 pages, smax is 3, which gives (12 / 3) * 2 = 8.
			mPageSliderRes = ((10 + smax - 1) / smax) * 2;
			int index = mDocView.getCurrentPosition();
			updatePageNumView(index);
		}
	}

	public void onDoubleTapUp() {
		
	}

	public void updatePageNumView(int index) {
		if (null == mDocView.getCore())
			return;
	}

	public MUPDFReaderView getMUPDFReaderView(){
		return mDocView;
	}
	
	public void setDisplayedViewIndex(int i) {
		mDocView.setDisplayedViewIndex(i);
	}
}

/*
 * A strip of PDF page thumbnails pinned to the bottom of this view, built on a HorizontalListView
 * whose adapter makes one Thumbnail per page of the MuPDFCore. The strip height follows the page
 * aspect ratio read once in the constructor, and each Thumbnail shows a cached JPEG for its page
 * through ImageLoader. setSelection stores the first page of the current spread and its page
 * count; getView uses them to draw those pages taller, and a posted scroll moves the spread
 * towards the middle of the screen. Item clicks go to the listener from setOnItemClick, and
 * recycle frees bitmaps held by the visible children.
 */
package com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.CacheHandler;
import com.model.Definds;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevia.view.HorizontalListView;

import java.io.File;

public class PDFThumbnailView extends FrameLayout {

	private Context mContext;

	private BaseAdapter mBaseAdapter;

	private HorizontalListView mListView;

	private AdapterView.OnItemClickListener mOnItemClickListener;

	/**
	 * First page of the selected spread, always a multiple of mSinglePageCount once setSelection
	 * has run.
	 */
	private int mPosition;

	private final MuPDFCore mCore;

	private Handler mHandler;

	/**
	 * Page width divided by height; stays 0 if no page size could be read.
	 */
	private float mScale;

	private String mPath;

	private int mHeight;

	private int mSpace = 2;

	private String mBookUrl;

	/**
	 * Pages in one spread; 0 until setSelection runs, so no thumbnail is selected before then.
	 */
	private int mSinglePageCount;

	public PDFThumbnailView(Context context, MuPDFCore core, String path, String bookUrl) {
		super(context);
		mContext = context;
		mCore = core;
		mPath = path;
		mBookUrl = bookUrl;
		mListView = new HorizontalListView(context, null);
		setBackgroundColor(Color.parseColor("#80999999"));

		try {
			// the size of page 2, else page 1, else page 0
			int[] pointF = Definds.getPointF(core, 2);
			if (pointF == null)
				pointF = Definds.getPointF(core, 1);
			if (pointF == null)
				pointF = Definds.getPointF(core, 0);
			// If all three lookups return null, indexing throws and is caught here, leaving mScale
			// at 0.
			mScale = (float) pointF[0] / pointF[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Portrait pages get a 65dp strip and landscape ones 55dp; e.g. a 600x800 page gives 0.75,
		// so 65dp, and mScale 0 also falls into the 65dp case.
		if (mScale < 1)
			mHeight = Utils.dipToPixels(context, 65);
		else
			mHeight = Utils.dipToPixels(context, 55);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mHeight, Gravity.BOTTOM);
		addView(mListView, lp);

		mBaseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Thumbnail thumbnail;
				if (convertView == null) {
					thumbnail = new Thumbnail(mContext);
				} else
					thumbnail = (Thumbnail) convertView;
				thumbnail.setIndex(position);
				// Selected means position lies in [mPosition, mPosition + mSinglePageCount); e.g.
				// mPosition 4 and count 2 select pages 4 and 5.
				if ((position - mPosition) < mSinglePageCount && (position - mPosition) >= 0)
					thumbnail.setSelected(true);
				else
					thumbnail.setSelected(false);
				return thumbnail;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// One item per page; no core means an empty strip.
				return mCore == null ? 0 : mCore.countPages();
			}
		};

		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int id, long arg3) {
				// setOnItemClick must have been called before the first click, since the stored
				// listener is called without a null check.
				mOnItemClickListener.onItemClick(arg0, view, id, arg3);
			}
		});

		mListView.setOnItemScroll(new HorizontalListView.OnItemScroll() {

			@Override
			public void onStartScroll() {

			}

			@Override
			public void onEndScroll() {
			}
		});
	}

	public void setSelection(int position, int singlePageCount) {
		// Rounds down to the start of the spread, e.g. position 5 with 2 pages per spread gives
		// mPosition 4; singlePageCount must not be 0 because of the modulo.
		int d = position % singlePageCount;
		mPosition = position - d;
		mSinglePageCount = singlePageCount;
		if (mHandler == null)
			mHandler = new Handler();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mBaseAdapter.notifyDataSetChanged();
				// The scroll is posted again so it runs in a later message than the adapter
				// refresh.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Offset = mPosition times one item's stride (thumbnail width plus 2dp
						// margin on each side) minus half the screen width less 30dp; e.g. stride
						// 90px, mPosition 10, screen 1080px and 30dp = 60px gives 900 - 480 = 420.
						mListView.scrollTo(mPosition * ((int) (mHeight * mScale) + Utils.dipToPixels(mContext, mSpace * 2)) - (mContext.getResources().getDisplayMetrics().widthPixels / 2 - Utils.dipToPixels(mContext, mSpace * 15)));
					}
				});
			}
		});
	}

	public void setOnItemClick(AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@Override
	public void setVisibility(int visibility) {
		// Refreshes the items while the strip is hidden, so they show the current selection when
		// it appears again.
		if (!isShown() && mBaseAdapter != null) {
			mBaseAdapter.notifyDataSetChanged();
		}
		super.setVisibility(visibility);
	}

	public void recycle() {
		if (mListView != null) {
			// Every child is cast to Thumbnail, which holds because getView only returns Thumbnail
			// views.
			for (int i = 0; i < mListView.getChildCount(); i++) {
				((Thumbnail) mListView.getChildAt(i)).recycle();
			}
		}
	}

	class Thumbnail extends FrameLayout {
		ImageView imageView;
		/**
		 * Starts at Integer.MAX_VALUE so the first setIndex with a real page index always loads an
		 * image.
		 */
		int page = Integer.MAX_VALUE;
		String path;
		Bitmap bitmap;

		public Thumbnail(Context context) {
			super(context);
			try {
				// Thumbnails are read from the directory CacheHandler gives for the digest of
				// mBookUrl, as files named <page>.jpg.
				path = CacheHandler.getBookThumbnailDirs(PDFThumbnailView.this.mContext, MD5.getStringMD5String(mBookUrl)).getAbsolutePath() + "/";
			} catch (Exception e) {
				e.printStackTrace();
			}
			imageView = new ImageView(context);
			imageView.setBackgroundColor(Color.WHITE);
			addView(imageView);
		}

		public void setSelected(boolean b) {
			FrameLayout.LayoutParams lp;
			if (b) {
				// Selected pages use the full strip height and other pages 10dp less; with bottom
				// gravity the selected ones stand taller, and width keeps the page aspect ratio.
				lp = new FrameLayout.LayoutParams((int) (mHeight * mScale), mHeight);
			} else {
				lp = new FrameLayout.LayoutParams((int) (mHeight * mScale), mHeight - Utils.dipToPixels(PDFThumbnailView.this.mContext, 10));
			}
			lp.setMargins(Utils.dipToPixels(PDFThumbnailView.this.mContext, mSpace), 0, Utils.dipToPixels(PDFThumbnailView.this.mContext, mSpace), 0);
			lp.gravity = Gravity.BOTTOM;
			imageView.setLayoutParams(lp);
		}

		/** 释放该对象的资源 */
		public void recycle() {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

		/**
		 * 设置该页的索引
		 * 
		 * @param page
		 */
		public void setIndex(int page) {
			if (page == mPosition) {

			}
			// A reused view that is asked for the page it already shows does not reload the image.
			if (this.page != page) {
				this.page = page;

				try {
					ImageLoader.getInstance().displayImage("file://" + this.path + page + ".jpg", imageView);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Decodes the page's thumbnail file into bitmap off the UI thread and sets it on imageView
		 * afterwards.
		 */
		class LoadTask extends AsyncTask {

			public void run() {
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					String path = CacheHandler.getBookThumbnailDirs(PDFThumbnailView.this.mContext, MD5.getStringMD5String(mBookUrl)).getAbsolutePath() + "/" + page + ".jpg";
					File file = new File(path);
					// A missing file leaves bitmap as it was, so onPostExecute keeps any earlier
					// image.
					if (file.exists()) bitmap = BitmapFactory.decodeFile(path);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					// On OutOfMemoryError any held bitmap is recycled and dropped so onPostExecute
					// sets nothing.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				try {
					if (imageView != null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		}
	}
}

/*
 * Builds the PDF reading screen on top of MUPDFView. When the inherited document view has a loaded
 * MuPDFCore, the constructor stacks a top bar, a bottom thumbnail strip and a page seek bar over
 * it, then installs a page adapter. Page changes flow out of the document view's select callback
 * to the strip, the seek bar and the cached last-read page. Thumbnail clicks and seek-bar releases
 * flow back in through setDisplayedViewIndex. Each page cell's AppendViewGoup is created, handed
 * back on hide, saved and recycled through the listener callbacks. destory destroys the core and
 * removes every child, so nothing should use this view afterwards.
 */
package com.dorlarex.ireader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.MuPDFCore;
import com.obtevo.BookMarkAddDialog;
import com.obtevo.ReaderSeekBar;
import com.obtevo.TopBarView;
import com.lorrarix.CacheHandler;
import com.model.Definds;
import com.galmevia.view.AppendViewGoup;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.MUPDFView;
import com.galmevia.view.PDFViewNotify;
import com.galmevia.view.PDFZoomView;
import com.galmevia.view.PageView;
import com.galmevia.view.ReaderView;
import com.util.MD5;
import com.util.PDFThumbnailView;
import com.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams", "HandlerLeak" })
public class PDFView extends MUPDFView {

	private Context mContext;
	private PDFThumbnailView mPDFThumbnailView;
	private ReaderSeekBar mReaderSeekBar;
	private String mCurrentEBookPath;// 阅读图书相对路径
	private String mBookUrl;
	private MuPDFCore mMuPDFCore;
	private BookMarkAddDialog mBookMarkAddDialog;
	private TopBarView mTopBarView;		//头条标

	public PDFView(Context context, String file, String bookUrl,
			String pdfCache, String key) {
		// The superclass builds mDocView. When it has no core, none of the bars or the adapter are
		// created, and mMuPDFCore, mTopBarView, mPDFThumbnailView and mReaderSeekBar stay null.
		super(context, file, pdfCache, key);
		System.out.println("===**==path=== " + file);
		mContext = context;
		if (mDocView.getMuPDFCore() != null) {
			mMuPDFCore = mDocView.getMuPDFCore();
			mCurrentEBookPath = file;
			mBookUrl = bookUrl;
			
			//添加导航条
			mTopBarView = new TopBarView(context);
			// The top bar is 55 dp tall and pinned to the top edge of this FrameLayout.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Utils.dipToPixels(context, 55), Gravity.TOP);
			addView(mTopBarView,lp);
			
			// The thumbnail strip (85 dp, bottom) is added before the seek bar, which sits 57 dp
			// above the bottom edge. The adapter is installed last, after both bars exist for its
			// callbacks to update.
			showtThumbnailView();
			addSeekBar();
			createNaviView();
		}

	}

	public MuPDFCore getMuPDFCore() {
		return mMuPDFCore;
	}

	@Override
	public MUPDFReaderView getMUPDFReaderView() {
		return mDocView;
	}

	/**
	 * 返回总页
	 * 
	 * @return
	 */
	public int getBookPageCount() {
		// Returns 0 when no document is loaded.
		if (mMuPDFCore == null) {
			return 0;
		}
		return mMuPDFCore.countPages();
	}

	/**
	 * 取得缩放比例
	 * 
	 * @return
	 */
	public float getScale() {
		if (mMuPDFCore == null) {
			return 1;
		}
		// This is the core's width over height, so 600 by 800 gives 0.75. It is 1 when there is no
		// core.
		return (float) mMuPDFCore.getWidth() / (float) mMuPDFCore
				.getHeight();
	}

	public float getStrangeScale() {

		if (mMuPDFCore == null) {
			return 1;
		}
		try {

			// Tries Definds.getPointF with 2, then 1, then 0, and uses the first non-null pair as
			// width over height. Any exception, including all three being null, falls back to the
			// core's width over height.
			int[] pointF = Definds.getPointF(mMuPDFCore, 2);
			if (pointF == null) {
				pointF = Definds.getPointF(mMuPDFCore, 1);
			}
			if (pointF == null) {
				pointF = Definds.getPointF(mMuPDFCore, 0);
			}
			return (float) pointF[0] / (float)pointF[1];
		} catch (Exception e) {
			e.printStackTrace();
			return (float) mMuPDFCore.getWidth() / (float)mMuPDFCore.getHeight();
		}

	}
	/**
	 * 退出当前图书阅读
	 * 
	 * @param view
	 */
	public void onBackClick(View view) {
		mTopBarView.onBackClick(view);
	}

	/**
	 * 收藏当前播放图书
	 * 
	 * @param view
	 */
	public void onBookmarkAddClick(View view) {
		if (mBookMarkAddDialog == null) {
			mBookMarkAddDialog = new BookMarkAddDialog(mContext);
			// The dialog and its listener are made once and reused. On save, the listener loads
			// the bookmark list stored under the MD5 of the book URL. It appends an object holding
			// the URL, message, date, percentage and the page current at save time, then writes
			// the whole list back. Any failure is printed and the bookmark is dropped.
			mBookMarkAddDialog.setOnSaveListener(new BookMarkAddDialog.OnSaveListener() {

				@Override
				public void save(String date, String percen, String msg) {

					try {
						JSONArray bookMarsList = CacheHandler
								.getBookMarksList(mContext,
										MD5.getStringMD5String(mBookUrl));
						JSONObject bookInfoJsonObject = new JSONObject();
						bookInfoJsonObject.put("bookUrl",
								mBookUrl);
						bookInfoJsonObject.put("mark",
								msg);
						bookInfoJsonObject.put("date",
								date);
						bookInfoJsonObject
								.put("percen",
										percen);
						bookInfoJsonObject
								.put("markPage",
										getCurrentPage());
						bookMarsList.put(bookInfoJsonObject);
						CacheHandler.setBookMarksList(mContext, bookMarsList,
								MD5.getStringMD5String(mBookUrl));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Each click refills the reused dialog with the current page and the total page count.
		mBookMarkAddDialog.setData("", getCurrentPage(),
				mMuPDFCore.countPages());
		mBookMarkAddDialog.show();
	}

	public void onHomeClick(View view) {
		mTopBarView.onHomeClick(view);
	}

	/**
	 * 取得当前页
	 * 
	 * @return 页数索引
	 */
	public int getCurrentPage() {
		// Returns -1 when there is no document view.
		return mDocView != null ? mDocView.getCurrentPosition() : -1;
	}

	/**
	 * 上次阅读的页数
	 * 
	 * @param position
	 */
	public void lastRead(int position) {
		if (mDocView != null) {
			// Only moves the display. The seek bar's release listener and changePageByCata both
			// navigate through here.
			mDocView.setDisplayedViewIndex(position);
		}
	}

	/**
	 * 根据目录改变阅读页数
	 * 
	 * @param position
	 */
	public void changePageByCata(int position) {
		lastRead(position);

		// The 200 ms delay lets the view settle. The strip and seek bar are then synced from the
		// view's actual position rather than the requested one.
		new Handler().postDelayed(new Runnable() {// 为了延迟执行，等待view刷新

					public void run() {

						if (mPDFThumbnailView != null) {
							mPDFThumbnailView.setSelection(
									mDocView.getCurrentPosition(),
									mDocView.getRow());
						}
						if (mReaderSeekBar != null) {
							mReaderSeekBar.setProgress(mDocView
									.getCurrentPosition());
						}
					}
				}, 200);
	}

	// 是否向上翻页或向右翻页
	public void changePage(boolean isLeft) {
		// Steps by getRow pages. With row 1 on page 3, left gives 2 and right gives 4. Only
		// negative results are ignored here.
		int position = mDocView.getCurrentPosition();
		if (isLeft) {
			position -= mDocView.getRow();
		} else {
			position += mDocView.getRow();
		}
		if (position >= 0) {
			mDocView.setDisplayedViewIndex(position);
		}

	}

	/**
	 * 添加底部缩略图
	 */
	protected void showtThumbnailView() {
		// Created once; later calls only make the strip visible again. A thumbnail click jumps to
		// that page index, and exceptions are swallowed.
		if (mPDFThumbnailView == null) {
			mPDFThumbnailView = new PDFThumbnailView(mContext, mMuPDFCore, "",
					mBookUrl);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					Utils.dipToPixels(mContext, 85), Gravity.BOTTOM);
			addView(mPDFThumbnailView, lp);
			mPDFThumbnailView
					.setOnItemClick(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								mDocView.setDisplayedViewIndex(position);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
		}
		mPDFThumbnailView.setVisibility(View.VISIBLE);
	}

	/**
	 * 拖拽显示页数进度条
	 */
	private void addSeekBar() {
		if (mReaderSeekBar == null) {
			mReaderSeekBar = new ReaderSeekBar(mContext);
			// The seek bar takes its range from the core. Releasing it jumps to the released
			// progress value as a page index.
			mReaderSeekBar.setData(mMuPDFCore);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

			lp.bottomMargin = Utils.dipToPixels(mContext, 57);
			addView(mReaderSeekBar, lp);

			mReaderSeekBar
					.setOnTouchUpListener(new ReaderSeekBar.OnTouchUpListener() {

						@Override
						public void touchUp(int progress) {

							lastRead(progress);
						}
					});
		}
		mReaderSeekBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 创建阅读图层
	 */
	private void createNaviView() {
		// One page per step. The adapter's count equals the core's page count.
		mDocView.setRow(1);
		mDocView.setAdapter(new BaseAdapter() {

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public int getCount() {
				return mMuPDFCore.countPages();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A new cell builds a PDFZoomView tagged with its own cell. A recycled view
				// returns that cell through getTag, and setData retargets it to the new page.
				if (convertView == null) {
					convertView = new ReaderViewCell().getView();
				}
				ReaderViewCell cell = (ReaderViewCell) convertView.getTag();
				cell.setData(position);
				return convertView;
			}
		});

		int position = 0;

		// Reading always starts at page 0; lastRead moves it afterwards.
		mDocView.selectPosition(position);

		mDocView.setOnItemSelectListener(new ReaderView.OnItemSelectListener() {

			// A page leaving the screen saves its appended views asynchronously, if it has any.
			public void onItemDisappear(int position, View view) {
				AppendViewGoup group = ((PDFZoomView) view).getPageView()
						.getAppendViewGoup();
				if (group != null) {
					group.notifyAllViews(PDFViewNotify.saveAsync);
				}
			}

			// Resets the zoom, then saves and resets the appended views before the page itself is
			// redrawn.
			public void onItemRefresh(int position, View view) {
				PageView pageView = ((PDFZoomView) view).getPageView();

				((PDFZoomView) view).recoverSize();
				AppendViewGoup group = pageView.getAppendViewGoup();
				group.notifyAllViews(PDFViewNotify.saveAsync);
				group.notifyAllViews(PDFViewNotify.resetPage);
				// 界面刷新
				pageView.refreshPage();
			}

			// Runs when the displayed group changes. It syncs the strip and seek bar, then caches
			// the current position under the MD5 of the book URL.
			public void onItemGroupSelect(int position) {
				if (mPDFThumbnailView != null) {
					mPDFThumbnailView.setSelection(
							mDocView.getCurrentPosition(), mDocView.getRow());
				}
				
				if(mReaderSeekBar != null){
					mReaderSeekBar.setProgress(position);
				}
				
				
				try {
					CacheHandler.saveLastReadKey(mContext, MD5.getStringMD5String(mBookUrl), mDocView.getCurrentPosition());				
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// obj is the group returned by onItemHide, so a hidden page regains its old appended
			// views; otherwise a new group is made. A group with no children triggers a
			// PDFViewNotify.all broadcast to every page. Then the zoom is reset and the page is
			// shown.
			public void onItemShow(int position, View view, Object obj) {
				AppendViewGoup group = ((PDFZoomView) view).getPageView()
						.getAppendViewGoup();
				if (group == null) {
					if (obj == null) {
						PageView pageView = ((PDFZoomView) view).getPageView();
						group = new AppendViewGoup(mContext, mMuPDFCore);
						pageView.setAppendViewGoup(group);
					} else {
						PageView pageView = ((PDFZoomView) view).getPageView();
						group = (AppendViewGoup) obj;
						pageView.setAppendViewGoup(group);
					}
				}

				if (group.getChildCount() == 0) {
					mDocView.notifyAllViews(PDFViewNotify.all,
							new Object());
				}

				((PDFZoomView) view).recoverSize();
				group.notifyAllViews(PDFViewNotify.showPage, position);

			}

			// Recycles both the page and its appended views.
			public void onRemove(int position, View view) {

				((PDFZoomView) view).getPageView().onNotify(PDFViewNotify.recycle);
				AppendViewGoup group = ((PDFZoomView) view).getPageView()
						.getAppendViewGoup();
				if (group != null) {
					group.notifyAllViews(PDFViewNotify.recycle);// 移除不需要的AppendViewGoup的子view;
				}
			}

			// Saves, resets the zoom and detaches the group. It returns the group so that
			// onItemShow can reattach it later.
			public Object onItemHide(int position, View view) {
				AppendViewGoup group = ((PDFZoomView) view).getPageView()
						.getAppendViewGoup();
				if (group != null) {
					group.notifyAllViews(PDFViewNotify.saveAsync);
				}

				((PDFZoomView) view).recoverSize();
				((PDFZoomView) view).getPageView().removeAppendViewGoup();

				return group;
			}

			// The order is save, detach, then recycle, so appended content is saved before its
			// views are released.
			public void onRemoveAppend(int position, View view) {
				AppendViewGoup group = ((PDFZoomView) view).getPageView().getAppendViewGoup();
				
				if (group != null) {
					group.notifyAllViews(PDFViewNotify.saveAsync);
					((PDFZoomView) view).getPageView().removeAppendViewGoup();
					group.notifyAllViews(PDFViewNotify.recycle);// 移除不需要的AppendViewGoup的子view;
				}
			}

		});
	}

	@Override
	public void onDoubleTapUp() {

		// The strip and seek bar toggle together based on the strip's visibility. The top bar
		// toggles on its own visibility. Nothing happens when the strip was never created.
		if (mPDFThumbnailView != null) {
			if (mPDFThumbnailView.getVisibility() == View.VISIBLE) {
				// 隐藏
				mPDFThumbnailView.setVisibility(View.GONE);
				mReaderSeekBar.setVisibility(View.GONE);
			} else {
				// 显示
				mPDFThumbnailView.setVisibility(View.VISIBLE);
				mReaderSeekBar.setVisibility(View.VISIBLE);
			}
			if (mTopBarView.getVisibility() == View.VISIBLE) {
				// 隐藏
				mTopBarView.setVisibility(View.GONE);
			} else {
				// 显示
				mTopBarView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 销毁当前视图
	 */
	public void destory() {
		// The current page is saved to the core's cache handler and to the BookShowActivity
		// preferences under the book path plus "_bookname". Pages are then told to save and
		// recycle. Any exception skips the rest of this block, but the teardown below still runs.
		try {
			if (mMuPDFCore != null) {
				mMuPDFCore.getPDFCacheHandler().saveLastReadKey(
						mDocView.getCurrentPosition());
			}

			/********************************** 保存最新的阅读记录 ****************/
			SharedPreferences recentlyRead = ((BookShowActivity) mContext)
					.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = recentlyRead.edit();
			editor.putInt(mCurrentEBookPath + "_bookname",
					mDocView.getCurrentPosition());
			// commit writes synchronously, so the position is stored before the core is destroyed
			// below.
			editor.commit();
			/********************************** 保存最新的阅读记录 ****************/
			mDocView.notifyAllViews(PDFViewNotify.saveAsync);
			mDocView.notifyAllViews(PDFViewNotify.recycle);

		} catch (Exception e) {

			e.printStackTrace();
		}
		// The core is destroyed only after every step that reads the position or notifies pages.
		if (mMuPDFCore != null) {
			mMuPDFCore.onDestroy();
		}

		if (mPDFThumbnailView != null) {
			mPDFThumbnailView.recycle();
		}

		mDocView.removeAllViews();
		removeAllViews();
	}

	/**
	 * android 生命周期 暂停
	 */
	public void onPause() {
		// Forwards the pause to every page view.
		if (mDocView != null) {
			mDocView.notifyAllViews(PDFViewNotify.pause);
		}
	}
	
	/**
	 * 停止所有View视屏播放状态
	 */
	public void stopVideo(){
		if (mDocView != null) {
			mDocView.notifyAllViews(PDFViewNotify.stopVideo);
		}
	}

	// Ties a PDFZoomView to its cell through the view tag, so the adapter can recover the cell
	// from a recycled view.
	class ReaderViewCell {
		PDFZoomView group = new PDFZoomView(mContext, mMuPDFCore);

		public ReaderViewCell() {
			group.setTag(this);
		}

		public View getView() {
			return group;
		}

		public void setData(int position) {
			group.getPageView().setPage(position);
			group.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);

		}
	}

}

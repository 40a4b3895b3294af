/*
 * Shows adapter items side by side in pages of mRow items and pages horizontally between them,
 * holding views for the pages around the current one in mViews, keyed by adapter position.
 * Dragging in onTouchEvent shifts mScrollX, which onLayout adds to every child's left edge. On
 * release, run is posted repeatedly and steps that offset until it either snaps back or calls
 * selectNext or selectPrevious. Those two slide a three-page window by one page and reuse the view
 * that leaves it, while selectPosition rebuilds the whole window for a distant jump. After each
 * page change, onSelected reports shown and hidden items to OnItemSelectListener.
 */
package com.galmevia.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class ReaderView extends ViewGroup implements Runnable {
	
	// 移动方向不设置值
	private final int Move_None = 0;
	// 往左移动复位
	private final int Move_Left_Recover = 1;
	// 往右移动复位
	private final int Move_Right_Recover = 2;
	// 往左移动 下一页
	private final int Move_Left_Next = 3;
	// 往右移动 上一页
	private final int Move_Right_Previous = 4;

	protected Context mContext;

	/**
	 * Keyed by adapter position, not by child index; onLayout places each view from its key, so a
	 * view's key decides where it appears.
	 */
	protected SparseArray<View> mViews = new SparseArray<View>();

	protected BaseAdapter mAdapter;
	private int mCurrentPosition = 0;
	private int mCount = 0;
	private int mRow = 1; // 一页的个数
	/**
	 * Copied from mRow in every onLayout; onMeasure compares the two to tell that setRow changed
	 * the row count since the last layout.
	 */
	private int mOldRow = 0;
	/**
	 * Stays 0 until the first changed layout, and setRow and selectPosition use 0 to mean "not
	 * laid out yet" and skip building views.
	 */
	private int mOriWidth = 0;
	/**
	 * X of the previous touch event, updated at the end of every onTouchEvent call, so each move
	 * delta is measured from the prior event.
	 */
	private int mX = 0;
	/**
	 * Last per-event drag delta; its sign and size tell run whether the release was a fling, and
	 * run clears it when paging ends.
	 */
	private int mFlingX = 0;
	private int mScrollX = 0;// 板块的滑动数
	// 移动方向
	private int mDirection = 0;// 当前移动方向
	/**
	 * Set by selectNext and selectPrevious; onSelected uses it to pick which neighbouring page's
	 * hidden item is paired with each shown item.
	 */
	private boolean mIsSelectNext = true;
	private boolean mIsIntercept = false;
	private boolean mScrollable = true;
	/**
	 * Cleared while run is animating so drags and releases are ignored until the page settles.
	 */
	private boolean mScrollableTmp = true;// 临时可滚动标记
	private Rect mItemRect;
	protected View mCurrentInterceptView;
	protected ArrayList<View> mShowViews = new ArrayList<View>();

	private int FLING_DIS;
	/**
	 * Pixels moved per animation step, set to a twentieth of the width in onLayout; 0 until the
	 * first layout.
	 */
	private int MOVE_DIS;

	public ReaderView(Context context) {
		super(context);
		init(context);
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	private void init(Context context) {
		mContext = context;
		FLING_DIS = Utils.dipToPixels(context, 6f);
	}

	/**
	 * 获得当前的组位置
	 * @return
	 */
	private int getGroupFirstItemPosition() {
		// First position of the current page, e.g. mRow 3 and mCurrentPosition 7 give 7 - 1 = 6.
		return mCurrentPosition - mCurrentPosition % mRow;
	}

	/**
	 * 获得某个位置的组位置
	 * @param i
	 * @return
	 */
	public int getGroupPosition(int i) {
		return i / mRow;
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// Binds views for the page before the current one through the page after it, reusing any
		// view already held at a position as the convertView.
		int f = getGroupFirstItemPosition();
		int start = 0;
		
		if (mCount == 1) {
			start = 0;

		} else {
			start = f - mRow;
		}
		// Never more than three pages; with fewer items the span is mCount + mRow, e.g. mCount 4,
		// mRow 2 gives 6 positions from start, of which those past mCount are skipped.
		int end = mCount >= mRow * 3 ? mRow * 3 : mCount + mRow;
		// 从起始位置开始，共处理 end 个位置
		for (int i = 0, position = start; i < end; i++, position++) {
			if (position < 0 || position >= mCount)
				continue;

			View convertView = mViews.get(position);
			convertView = mAdapter.getView((position), convertView, this);
			mViews.append((position), convertView);
			// A reused view keeps its parent, so only new views are added as children.
			if (convertView.getParent() == null) {
				addView(convertView);
			}
		}
	}

	/**
	 * 设置是否可滚动
	 * @param able
	 */
	public void setScrollable(boolean able) {
		this.mScrollable = able;
	}

	/**
	 * 是否可滚动
	 * @return
	 */
	public boolean scrollable() {
		return this.mScrollable;
	}

	/**
	 * 设置一页显示的个数
	 * @param row
	 */
	public void setRow(int row) {
		if (row != mRow) {
			int d = mRow - row;
			// Only a shrink prunes views: those more than one position from the current item are
			// reported through onRemove and removed, and neighbours get onRemoveAppend. Without a
			// listener nothing is pruned.
			if (d > 0) {
				ArrayList<Integer> al = new ArrayList<Integer>();
				for (int i = 0; i < mViews.size(); i++) {
					int key = mViews.keyAt(i);
					if (key >= mCurrentPosition - 1 && key <= mCurrentPosition + 1) {
						if (key != mCurrentPosition) {
							if (mOnItemSelectListener != null) {
								View view = mViews.valueAt(i);
								mOnItemSelectListener.onRemoveAppend(key, view);
							}
						}
						continue;
					}
					View v = mViews.valueAt(i);
					if (v != null) {
						if (mOnItemSelectListener != null) {
							al.add(key);
							mOnItemSelectListener.onRemove(key, v);
							removeView(v);
						}
					}
				}

				// Keys are removed after the scan so the SparseArray indices used by keyAt and
				// valueAt stay valid during it.
				for (int i : al) {
					mViews.remove(i);
				}
			}
			this.mRow = row;
			// Cleared so getItemRect recomputes the per-item width for the new row count.
			this.mItemRect = null;
			// Before the first layout only the row count is stored; onMeasure builds the views
			// later.
			if (mOriWidth == 0) {
			} else {
				this.initView();
				onRowChange();
				requestLayout();
			}
		}
	}

	/**
	 * 获取一页显示的个数
	 * @return
	 */
	public int getRow() {
		return mRow;
	}

	/**
	 * 获得当前选中的位置
	 * @return
	 */
	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/** 获得当前选中的视图 */
	public View getCurrentView() {
		// Null when no view is held for the current position, e.g. before the first layout.
		return mViews.get(mCurrentPosition);
	}

	protected OnItemSelectListener mOnItemSelectListener;

	public void setOnItemSelectListener(OnItemSelectListener l) {
		mOnItemSelectListener = l;
	}

	/**
	 * 项目选择与显示状态变化的回调接口
	 */
	public interface OnItemSelectListener {
		void onItemDisappear(int position, View outSideView);

		void onItemRefresh(int position, View view);

		void onItemGroupSelect(int position);

		/**
		 * hideItem is the value onItemHide returned for the matching item of the page just left,
		 * or null when called from onRowChange.
		 */
		void onItemShow(int position, View itemView, Object hideItem);

		/**
		 * The result is cast to View in onSelected, so it must be a View or null.
		 */
		Object onItemHide(int position, View itemView);

		void onRemove(int position, View itemView);

		void onRemoveAppend(int position, View itemView);
	}

	/**
	 * 设置适配器
	 * @param adapter
	 */
	public void setAdapter(BaseAdapter adapter) {
		// Views are not built here; the next measure or selectPosition builds them.
		mCurrentPosition = 0;
		mAdapter = adapter;
		mCount = mAdapter.getCount();

		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Only the count and the views already held are refreshed; positions that newly
				// enter range get no view here.
				mCount = mAdapter.getCount();
				for (int i = 0; i < mViews.size(); i++) {
					int position = mViews.keyAt(i);
					View convertView = mViews.valueAt(i);
					// Rebinds only the views already held, at their same positions still in the data.
					if (position < mCount)
						mAdapter.getView(position, convertView, ReaderView.this);
				}

			}
		});
	}

	/**
	 * 获得子项的位置区域
	 * @return
	 */
	public Rect getItemRect() {
		// Built lazily and cached until setRow clears it, so it reflects the size at the first
		// call.
		if (mItemRect == null) {
			mItemRect = new Rect();
			mItemRect.left = 0;
			mItemRect.top = 0;
			mItemRect.right = getWidth() / mRow;
			mItemRect.bottom = getHeight();
		}

		return mItemRect;
	}

	/**
	 * 跳转到指定项
	 * @param position
	 */
	public void selectPosition(int position) {
		// Re-enables dragging even when the position is rejected below.
		mScrollableTmp = true;
		if (position >= mCount || position < 0) {
			return;
		}
		// Same page needs no rebinding; adjacent pages slide the window by one page, and anything
		// further falls through to a full rebuild.
		if (getGroupPosition(position) == getGroupPosition(mCurrentPosition)) {
			this.mCurrentPosition = position;
			return;
		} else if (getGroupPosition(position) - getGroupPosition(mCurrentPosition) == -1) {
			selectPrevious(position);
			return;
		} else if (getGroupPosition(position) - getGroupPosition(mCurrentPosition) == 1) {
			selectNext(position);
			return;
		}
		this.mCurrentPosition = position;
		// Before the first layout only the position is stored.
		if (mOriWidth == 0) {
			return;
		}
		this.removeAllViews();
		// Old views are stacked and handed back to the adapter as convertViews for the new
		// positions, after each is reported through onItemDisappear.
		Stack<View> vs = new Stack<View>();
		for (int i = 0; i < mViews.size(); i++) {
			View convertView = mViews.valueAt(i);
			vs.push(convertView);
			if (mOnItemSelectListener != null) {
				mOnItemSelectListener.onItemDisappear(mViews.keyAt(i), convertView);
			}
		}
		mViews.clear();
		int start = 0;
		
		if (mCount == 1) {
			start = 0;

		} else {
			start = getGroupFirstItemPosition() - mRow;
		}
		int end = mCount >= mRow * 3 ? mRow * 3 : mCount + mRow;
		// 从起始位置开始，共处理 end 个位置
		for (int i = 0, p = start; i < end; i++, p++) {
			if (p < 0 || p >= mCount)
				continue;
			View convertView;
			// An exception or error from the adapter is printed and that position is left without
			// a view, so the rest of the window is still built.
			try {
				convertView = mAdapter.getView(p, vs.isEmpty() ? null : vs.pop(), this);
				mViews.append(p, convertView);

				if (convertView.getParent() == null) {
					addView(convertView);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("====**==Exception===== " + e);
			} catch (UnsatisfiedLinkError ul) {
				ul.printStackTrace();
				System.out.println("====**==UnsatisfiedLinkError===== " + ul);
			} catch (Error ul) {
				ul.printStackTrace();
				System.out.println("====**==Error===== " + ul);
			}
		}
		onSelected();
	}

	/**
	 * 选择前一页
	 */
	private void selectPrevious(int newPosition) {
		int cp = getGroupFirstItemPosition();
		// Does nothing on the first page. INVALID_POSITION, passed by run, selects the first item
		// of the previous page.
		if (cp - mRow >= 0) {
			mIsSelectNext = false;
			if (newPosition == INVALID_POSITION) {
				mCurrentPosition = cp - mRow;
			} else {
				mCurrentPosition = newPosition;
			}
			// Walks the new window [cp - 2*mRow, cp + mRow); a missing position takes the view
			// 3*mRow above it, which has just left the window, e.g. mRow 1, cp 5: position 3
			// reuses the view at 6.
			for (int i = 0, count = cp - mRow - mRow; i < mRow * 3; i++, count++) {
				if (count >= 0 && count < mCount) {
					View convertView = mViews.get(count);
					if (convertView == null) {
						convertView = mAdapter.getView(count, mViews.get(mRow * 3 + count), this);
						mViews.remove(mRow * 3 + count);
						mViews.append(count, convertView);
						if (convertView.getParent() == null) {
							addView(convertView);
						} else {
							// Removing and re-adding moves a reused view to the end of the child
							// list.
							removeView(convertView);
							addView(convertView);
						}
					}
				}
			}
			recover();
			onSelected();
		}
	}

	/**
	 * 选择下一页
	 * 
	 */
	private void selectNext(int newPosition) {
		int cp = getGroupFirstItemPosition();
		// Does nothing on the last page; the window becomes [cp, cp + 3*mRow) in the loop below.
		if (mRow + cp < mCount) {
			mIsSelectNext = true;
			if (newPosition == INVALID_POSITION) {
				mCurrentPosition = mRow + cp;
			} else {
				mCurrentPosition = newPosition;
			}

			for (int i = 0, count = mRow + cp - mRow; i < mRow * 3; i++, count++) {
				if (count < 0)
					continue;
				View convertView = mViews.get(count);
				if (convertView == null) {
					if (count < mCount) {
						// Takes the view 3*mRow below, which has just left the window; past mCount
						// that old view is only dropped, e.g. mRow 1, cp 4, mCount 6: the view at
						// 3 is removed for position 6.
						convertView = mAdapter.getView(count, mViews.get(count - mRow * 3), this);
						if (convertView == null) {
							// A null view stops the slide before recover and onSelected run.
							return;
						}
						mViews.remove(count - mRow * 3);
						mViews.append(count, convertView);
						if (convertView.getParent() == null) {
							addView(convertView, 0);
						} else {
							removeView(convertView);
							addView(convertView, 0);
						}
					} else {
						View v = mViews.get(count - mRow * 3);
						mViews.remove(count - mRow * 3);
						removeView(v);
					}
				}
			}
			recover();
			onSelected();
		}
	}

	public void resetPosition() {
		int cp = mCurrentPosition;
		// selectPosition(-1000) returns at its range check, leaving -1000 as the current position;
		// its page (e.g. -500 for mRow 2) is far from cp's, so the next call always takes the
		// full-rebuild path.
		mCurrentPosition = -1000;
		this.selectPosition(mCurrentPosition);
		this.selectPosition(cp);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.EXACTLY);
		// Each child gets an exact width of one mRow-th of the total and the full height.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec) / mRow, MeasureSpec.EXACTLY);
		// Reacts only when the per-item width changes, such as on the first measure or after
		// setRow, rebuilding and reselecting when the row count changed or the current item is not
		// its page's first.
		if (mOldWidth != (MeasureSpec.getSize(widthSpec) / mRow)) {
			mOldWidth = MeasureSpec.getSize(widthSpec) / mRow;
			int cur = mCurrentPosition - mCurrentPosition % mRow;// 当前页的位置
			if (cur != mCurrentPosition || mOldRow != mRow) {
				initView();
				onSelected();

			}
		}
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, heightMeasureSpec);
		}
	}

	protected int mSpacing = 10;
	/**
	 * Sentinel that makes selectNext and selectPrevious select the first item of the new page.
	 */
	protected final int INVALID_POSITION = -9999;

	protected int mOldWidth = 0;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			this.mOriWidth = right - left;
			// E.g. a width of 1080 gives steps of 54 pixels.
			this.MOVE_DIS = (int) (mOriWidth / 20f);
		}
		mOldRow = mRow;
		// Spacing is subtracted here, e.g. (1080 - 10 * 1) / 2 = 535 for two items per page.
		int width = (mOriWidth - mSpacing * (mRow - 1)) / mRow;
		int pos = getGroupFirstItemPosition();// 当前位置
		for (int i = 0; i < mViews.size(); i++) {
			View convertView = mViews.valueAt(i);
			int key = mViews.keyAt(i);
			// Offset from the page's first position times the item pitch, plus the drag offset,
			// e.g. with pitch 545 the previous page's first item sits at -1090 + mScrollX.
			int l = (key - pos) * (mSpacing + width) + mScrollX;
			int r = l + width;
			convertView.layout(l, 0, r, bottom - top);

		}
	}

	/**
	 * 开始自动滚动
	 */
	public void autoMove() {
		// run reposts itself while a direction is set, giving one step per pass through the
		// message queue.
		this.post(this);
	}

	/**
	 * 复位
	 */
	public void recover() {
		mScrollX = 0;
		this.requestLayout();
	}

	@Override
	public void run() {
		int p = getGroupFirstItemPosition();
		View v = mViews.get(p);
		// The first view of the current page measures the drag offset; without it no animation
		// starts.
		if (v == null) {
			return;
		}
		mScrollableTmp = false;
		int l = v.getLeft();
		// One page's width, used as the distance for a page change.
		int w = v.getWidth() * mRow;
		// Ends the current motion when one more step would reach its target: snap-back finishes at
		// 0, and next or previous swap pages once the offset comes within MOVE_DIS of a page
		// width.
		switch (mDirection) {
		case Move_Left_Recover:
			if (l - MOVE_DIS <= 0) {
				recover();
				l = 0;
				this.mFlingX = 0;
				mDirection = Move_None;
			}
			break;
		case Move_Right_Recover:
			if ((l + MOVE_DIS >= 0)) {
				recover();
				l = 0;
				this.mFlingX = 0;
				mDirection = Move_None;
			}
			break;
		case Move_Left_Next:
			if ((Math.abs(l) + MOVE_DIS) >= w) {
				l = 0;
				this.mFlingX = 0;
				this.selectNext(INVALID_POSITION);
				mDirection = Move_None;
			}
			break;
		case Move_Right_Previous:
			if ((Math.abs(l) + MOVE_DIS) >= w) {
				l = 0;
				this.mFlingX = 0;
				this.selectPrevious(INVALID_POSITION);
				mDirection = Move_None;
			}
			break;
		default:
			break;
		}
		// The step never overshoots 0, e.g. l = -30 with MOVE_DIS 54 gives 30.
		int dis = MOVE_DIS > Math.abs(l) ? Math.abs(l) : MOVE_DIS;
		// A last drag delta beyond FLING_DIS in the same direction as the offset pages over
		// regardless of distance; otherwise the half-page mark decides, e.g. w 1070, l -600 with
		// no fling moves to the next page.
		if (l < 0 && (mFlingX < 0) && Math.abs(mFlingX) > FLING_DIS) {
			if (mDirection == Move_None) {
				mDirection = Move_Left_Next;
			}
			move(-dis);
		} else if (l > 0 && (mFlingX > 0) && Math.abs(mFlingX) > FLING_DIS) {
			if (mDirection == Move_None) {
				mDirection = Move_Right_Previous;
			}
			move(dis);
		} else {
			if (l < 0) {
				if (Math.abs(l) <= w / 2) {
					if (mDirection == Move_None) {
						mDirection = Move_Right_Recover;
					}
					move(dis);
				} else if (Math.abs(l) >= w / 2 && Math.abs(l) <= w) {
					if (mDirection == Move_None) {
						mDirection = Move_Left_Next;
					}
					move(-dis);
				}
			} else if (l > 0) {
				if (Math.abs(l) >= w / 2 && Math.abs(l) <= w) {
					if (mDirection == Move_None) {
						mDirection = Move_Right_Previous;
					}
					move(dis);
				} else if (Math.abs(l) >= 0 && Math.abs(l) <= w / 2) {
					if (mDirection == Move_None) {
						mDirection = Move_Left_Recover;
					}
					move(-dis);
				} 
			}
		}

		// Once chosen, a direction stays set until its target is reached, so only the step size is
		// recomputed on later passes.
		if (mDirection != Move_None) {
			this.post(this);
			mScrollableTmp = false;
		} else {
			mScrollableTmp = true;
			this.mFlingX = 0;
		}
	}

	protected void onRowChange() {
		int cp = getGroupFirstItemPosition();
		if (mOnItemSelectListener != null) {
			this.mShowViews.clear();
			for (int i = 0; i < mViews.size(); i++) {
				View convertView = mViews.valueAt(i);
				int key = mViews.keyAt(i);
				// Only the current page's items are announced after a row change, with no hidden
				// item.
				if (key >= cp && key < cp + mRow) {
					mOnItemSelectListener.onItemShow(key, convertView, null);
				}
			}
		}
	}

	protected void onSelected() {
		if (mOnItemSelectListener != null) {
			this.mShowViews.clear();
			HashMap<Integer, View> map = new HashMap<Integer, View>();
			HashMap<Integer, View> map1 = new HashMap<Integer, View>();
			int cp = getGroupFirstItemPosition();
			mOnItemSelectListener.onItemGroupSelect(cp);
			for (int i = 0; i < mViews.size(); i++) {
				View convertView = mViews.valueAt(i);
				int key = mViews.keyAt(i);
				// Items of the current page are shown; every other held item is hidden, and its
				// onItemHide result is kept by position.
				if (key >= cp && key < cp + mRow) {
					map.put(key, convertView);
					mShowViews.add(convertView);
				} else {
					map1.put(key, (View) mOnItemSelectListener.onItemHide(key, convertView));
				}
			}
			// HashMap iteration order is unspecified, so onItemShow calls need not come in
			// position order. After moving next, item k is paired with the hidden item k - mRow,
			// e.g. mRow 2, page 4: item 5 gets 3's.
			for (int key : map.keySet()) {
				mOnItemSelectListener.onItemShow(key, map.get(key), map1.get(mIsSelectNext ? key - mRow : mRow + key));
			}
		}
	}

	/**
	 * @return 返回显示的view数组
	 */
	public ArrayList<View> getShowViews() {
		// Returns the list itself, which onSelected clears and refills.
		return mShowViews;
	}

	public List<View> getAllViews() {
		// A new list in ascending position order, since SparseArray keeps keys sorted.
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < mViews.size(); i++) {
			views.add(mViews.valueAt(i));
		}
		return views;
	}

	private void move(int d) {
		// The offset takes effect at the next layout.
		mScrollX += d;

		requestLayout();
	}

	public void setIsIntercept(boolean intercept) {
		this.mIsIntercept = intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Whether children lose the gesture is set from outside via setIsIntercept, and
		// onTouchEvent clears the flag on ACTION_UP.
		return mIsIntercept;
	}

	public void setCurrentInterceptView(View v) {
		if (v != null) {
			this.mCurrentInterceptView = v;
		} else {
			this.mCurrentInterceptView = null;
		}
	}

	public View getCurrentInterceptView() {
		return this.mCurrentInterceptView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mScrollable && mScrollableTmp) {
				// ACTION_DOWN reaches only the mX update below, so the first move is measured from
				// the touch-down point.
				this.mFlingX = (int) (event.getX()) - mX;
				View v = getCurrentView();
				// 已在首组或末组边界时不再继续拖动
				if (v != null && ((mCurrentPosition / mRow == 0 && mFlingX > 0 && (mViews.get(getGroupFirstItemPosition()).getLeft() + mFlingX >= 0)) || ((mCurrentPosition / mRow == (mCount - 1) / mRow)
						&& mFlingX < 0 && (mViews.get(getGroupFirstItemPosition()).getLeft() + mFlingX <= 0)))) {
					// Dragging right on the first page, or left on the last, past its resting
					// place is blocked, and the zeroed delta keeps run from treating it as a
					// fling.
					this.mFlingX = 0;
				} else {
					move((int) (event.getX()) - this.mX);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mScrollable && mScrollableTmp)
				this.autoMove();
			this.mCurrentInterceptView = null;
			mIsIntercept = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			this.mCurrentInterceptView = null;
			break;
		default:
			break;
		}
		this.mX = (int) (event.getX());
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

}

/*
 * Places every adapter item side by side on each layout pass, shifted left by the scroll offset.
 * Drags reach the GestureDetector, which moves the offset through scrollTo; scrollTo clamps it and
 * requests a new layout. A tap finds the child under the touch point and reports it as an item
 * click. OnItemScroll hears once when a drag begins and once when the finger lifts or the gesture
 * is cancelled.
 */
package com.galmevia.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向滚动列表：适配器的各项从左到右排列，拖动滚动，点击回调onItemClick
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	// 滚动距离
	private int mScrollX = 0;
	/**
	 * Total width of all children from the last layout. scrollTo clamps against it, so before the
	 * first layout the offset stays 0.
	 */
	private int mContentWidth = 0;
	/**
	 * Set on the first onScroll of a drag and cleared in onTouchEvent on up or cancel, so the
	 * start and end callbacks each fire once per drag.
	 */
	private boolean mIsScrolling = false;
	private OnItemScroll mOnItemScroll;
	private GestureDetector mGestureDetector;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}
	};

	public interface OnItemScroll {
		void onStartScroll();

		void onEndScroll();
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector keep getting this gesture's later
				// events.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mIsScrolling) {
					mIsScrolling = true;
					if (mOnItemScroll != null) {
						mOnItemScroll.onStartScroll();
					}
				}
				// distanceX is the previous x minus the current x, so dragging the finger left
				// gives a positive value and shows content further right.
				scrollTo(mScrollX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Children are already laid out at their scrolled positions, so the raw touch
					// x compares directly. The child index is the adapter position.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	public void setOnItemScroll(OnItemScroll onItemScroll) {
		mOnItemScroll = onItemScroll;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		// The adapter must not be null; it is used here without a check.
		mAdapter.registerDataSetObserver(mDataObserver);
		// Dropping the old children keeps views from the previous adapter from being passed back
		// as convertView.
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * 滚动到x，限制在内容范围内
	 */
	public void scrollTo(int x) {
		// Example: content 1000 and width 400 give a maximum of 600, so 700 becomes 600 and -20
		// becomes 0. Content narrower than the view makes the upper bound negative, and max pins
		// it to 0.
		mScrollX = Math.max(0, Math.min(x, mContentWidth - getWidth()));
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		// Children are the adapter's views, one per position, each handed back as convertView.
		while (getChildCount() > count) {
			removeViewInLayout(getChildAt(getChildCount() - 1));
		}
		int x = 0;
		for (int i = 0; i < count; i++) {
			View convertView = i < getChildCount() ? getChildAt(i) : null;
			View child = mAdapter.getView(i, convertView, this);
			// When the adapter returns a new view instead of reusing one, it replaces the old
			// child at the same index so indices still match positions.
			if (child != convertView) {
				if (convertView != null) {
					removeViewInLayout(convertView);
				}
				addViewInLayout(child, i, generateDefaultLayoutParams(), true);
			}
			// Width is unspecified so each item picks its own width; height is forced to this
			// view's height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Example: an item starting at content x 300 with offset 100 is placed at left 200.
			child.layout(x - mScrollX, 0, x - mScrollX + child.getMeasuredWidth(), bottom - top);
			x += child.getMeasuredWidth();
		}
		mContentWidth = x;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mIsScrolling) {
			mIsScrolling = false;
			if (mOnItemScroll != null) {
				mOnItemScroll.onEndScroll();
			}
		}
		return handled;
	}
}

/*
 * Watches touches on the list. A sideways slide shows the tv_delete view of the row where the
 * finger went down and hides any other shown one. It then posts a BookMarkDelete event with that
 * row's position on the default EventBus. At most one delete view is shown at a time, and every
 * event still goes on to ListView's own handling.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.dorlarex.ireader.R;
import com.model.EventEntity;
import com.model.EventType;

import org.greenrobot.eventbus.EventBus;

/**
 * 侧滑列表：横向滑动一行时显示该行的删除按钮(tv_delete)
 */
public class SideslipListView extends ListView {
	private int mTouchSlop;
	private float mDownX, mDownY;
	private int mDownPosition;
	// 当前显示的删除按钮
	private View mDeleteView;

	public SideslipListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// pointToPosition gives INVALID_POSITION when the down point is not on a row, and then
			// no slide is acted on.
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// A sideways slide, more across than down, reveals that row's delete button.
			if (mDownPosition != INVALID_POSITION && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				// Child indices count from the first visible row, so the adapter position is
				// shifted by getFirstVisiblePosition.
				View row = getChildAt(mDownPosition - getFirstVisiblePosition());
				// If this row's delete is already the one showing, nothing repeats, so further
				// moves post no more events.
				if (row != null && row.findViewById(R.id.tv_delete) != mDeleteView) {
					turnNormal();
					mDeleteView = row.findViewById(R.id.tv_delete);
					mDeleteView.setVisibility(View.VISIBLE);
					EventBus.getDefault().post(new EventEntity(EventType.EventType_BookMarkDelete, mDownPosition));
				}
			}
			break;
		}
		// The list still gets every event, so it scrolls and reports clicks as usual.
		return super.onTouchEvent(ev);
	}

	/**
	 * 隐藏显示中的删除按钮
	 */
	public void turnNormal() {
		if (mDeleteView != null) {
			mDeleteView.setVisibility(View.GONE);
			mDeleteView = null;
		}
	}
}

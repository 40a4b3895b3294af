/*
 * A horizontal strip of item views inside a scroll view, with one item selected at a time. Items
 * are added with their position stored as a view tag; a click, or previous, next or selectIndex,
 * reads that tag, scrolls so the item sits in the middle, recolours and resizes every item's text,
 * then tells the listener. setItemWidth must be called before addItemView, since each item is
 * added with the layout params it creates. Each item must contain a TextView with id tv_year,
 * which changeSelect restyles.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlarex.ireader.R;
import com.util.Utils;

public class CenterShowHorizontalScrollView extends HorizontalScrollView {
	private LinearLayout mShowLinear;// 展示的容器

	private int mSelectPosition = 0;// 当前选中的序号

	private int mSelectColor;// 被选中的时候上面的文字颜色

	private int mUnSelectColor;// 未被选中的时候上面的文字颜色

	private LinearLayout.LayoutParams mLp;// 展示的单个条目的布局

	private OnSelectListener mOnSelectListener;// 自定义选中的监听

	public interface OnSelectListener {
		public void onSelect(int position);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	public CenterShowHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShowLinear = new LinearLayout(context);
		mShowLinear.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mShowLinear.setGravity(Gravity.CENTER_VERTICAL);
		// The container wraps its content in width so it can grow wider than the view and be
		// scrolled.
		addView(mShowLinear, fp);
	}

	/**
	 * 重置单个item的宽度
	 * 
	 * @param context
	 *            布局
	 * @param width
	 *            所需的宽度
	 */
	public void setItemWidth(Context context, int width) {

		mLp = new LinearLayout.LayoutParams(Utils.dipToPixels(context, width),
				LayoutParams.MATCH_PARENT);
	}

	/**
	 * 
	 * @param selectColor
	 *            选中时的颜色
	 * @param unSelectColor
	 *            未选中时的颜色
	 */
	public void setSelectColor(int selectColor, int unSelectColor) {
		mSelectColor = selectColor;
		mUnSelectColor = unSelectColor;
	}

	public void onClicked(View v) {
		if (v.getTag(R.id.item_position) != null) {
			// The tag is used as a child index, so it matches the clicked view only when items
			// were added with their position equal to their order.
			mSelectPosition = (Integer) v.getTag(R.id.item_position);
			View menuItem = mShowLinear.getChildAt(mSelectPosition);
			int tabWidth = menuItem.getWidth();
			int screeWidth = this.getWidth();
			// Scroll offset that centres the item: with left 500, width 100 and view width 400, dx
			// = 500 - (200 - 50) = 350.
			int dx = menuItem.getLeft() - (screeWidth / 2 - tabWidth / 2);
			smoothScrollTo(dx, 0);
			changeSelect();
			if (mOnSelectListener != null)
				mOnSelectListener.onSelect(mSelectPosition);
		}
	}

	public LinearLayout getLinear() {
		return mShowLinear;
	}

	public int getSelectPosition() {
		return mSelectPosition;
	}

	/**
	 * 向展示的容器中添加单个条目
	 * 
	 * @param view
	 *            条目
	 * @param position
	 *            这个条目在容器中的位置
	 */
	public void addItemView(View view, int position) {
		view.setTag(R.id.item_position, position);
		mShowLinear.addView(view, mLp);
	}

	/**
	 * 重置单个被点击到的条目颜色
	 */
	public void changeSelect() {
		if (mShowLinear == null || mShowLinear.getChildCount() == 0)
			return;
		for (int i = 0; i < mShowLinear.getChildCount(); i++) {

			// The selected item's text is shown at 14 and coloured with mSelectColor; all others
			// revert to 12 and mUnSelectColor.
			if (i == mSelectPosition) {
				((TextView) mShowLinear.getChildAt(i).findViewById(R.id.tv_year))
						.setTextColor(mSelectColor);
				((TextView) mShowLinear.getChildAt(i).findViewById(R.id.tv_year))
			        .setTextSize(14);
				
			} else {
				((TextView) mShowLinear.getChildAt(i).findViewById(R.id.tv_year))
						.setTextColor(mUnSelectColor);
				((TextView) mShowLinear.getChildAt(i).findViewById(R.id.tv_year))
				    .setTextSize(12);
		}

		}
		}

	/**
	 * 选中上一个条目
	 */
	public void previous() {
		// At the first item nothing happens; there is no wrap-around.
		if (mSelectPosition != 0) {
			selectIndex(mSelectPosition - 1);
		}
	}

	/**
	 * 选中下一个条目
	 */
	public void next() {
		if (mShowLinear == null || mShowLinear.getChildCount() == 0)
			return;
		// At the last item nothing happens.
		if (mSelectPosition < mShowLinear.getChildCount() - 1) {
			selectIndex(mSelectPosition + 1);
		}
	}

	/**
	 * 选中指定位置的条目
	 * 
	 * @param position
	 *            位置
	 */
	public void selectIndex(int position) {

		if (mShowLinear == null || mShowLinear.getChildCount() == 0)
			return;
		// Negative positions are not checked here.
		if (position >= mShowLinear.getChildCount())
			return;
		onClicked(mShowLinear.getChildAt(position));
	}
}

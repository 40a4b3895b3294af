package com.galmevia.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 点击后View移动
 * 
 *
 */
public abstract class OnTouchMoveListener implements View.OnTouchListener{
	/**
	 * x and y are the touch point relative to v at down. preL and preT hold the moved view's
	 * position at down, used to measure the total move on up.
	 */
	private float x, y, targetX, targetY, preL, preT;
	private ViewGroup mViewGroup;
	
	public OnTouchMoveListener(ViewGroup group){
		mViewGroup = group;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View target = v;
		if(v instanceof EditText){
			// 输入框时移动其所在的LinearLayout
			while(!(target instanceof LinearLayout)){target = (View) target.getParent();}
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// These values must be set by a DOWN before MOVE and UP read them.
			x = event.getX();
			y = event.getY();
			preT = target.getTop();
			preL = target.getLeft();
			break;
		case MotionEvent.ACTION_MOVE:
			// 父布局大小
			int parentWidth = mViewGroup.getWidth();
			int parentHeight = mViewGroup.getHeight();
			// The delta is measured in v's coordinates and added to target's current position.
			targetX = event.getX() - x + target.getLeft();
			targetY = event.getY() - y + target.getTop();
			// The right and bottom edges are clamped before the left and top edges. A target
			// larger than its parent therefore ends at 0. Example: parent 1000, target 200,
			// targetX 900 gives 800.
			if((parentWidth - targetX) < target.getWidth()){
				targetX = parentWidth - target.getWidth();
			}
			if((parentHeight - targetY) < target.getHeight()){
				targetY = parentHeight - target.getHeight();
			}
			//也不应该出现0以下的数值
			if(targetX < 0){targetX = 0;}
			if(targetY < 0){targetY = 0;}
			// Only Frame- and RelativeLayout params are moved. Other parents leave the view where
			// it is.
			if (target.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams moveLps = (FrameLayout.LayoutParams) target.getLayoutParams();
				moveLps.setMargins((int) targetX, (int) targetY, 0, 0);
				target.setLayoutParams(moveLps);
			} else if (target.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams moveLps = (RelativeLayout.LayoutParams) target.getLayoutParams();
				moveLps.setMargins((int) targetX, (int) targetY, 0, 0);
				target.setLayoutParams(moveLps);
			}
			break;
		case MotionEvent.ACTION_UP:
			boolean isMove = false;
			// The moved view's travel on both axes compares against half of v's width.
			if(Math.abs(preL- target.getLeft()) > v.getWidth() / 2 || Math.abs(preT - target.getTop()) > v.getWidth() / 2){
				//如果移动的距离大于自身的一半，则是移动事件
				isMove = true;
			}
			
			// Without a MOVE in this gesture, targetX and targetY still hold the previous
			// gesture's values, or 0.
			upCallBack(event, targetX, targetY, isMove);
			break;
		}
		// Every event is consumed, so v's own click handling never runs.
		return true;
	}
	
	/**
	 * 抬起后回调，判断是否被移动了
	 * @param event 原始事件
	 * @param leftX 目标左边距
	 * @param topY 目标上边距
	 * @param isMove 是否移动
	 */
	public abstract boolean upCallBack(MotionEvent event, float leftX, float topY,
			boolean isMove);
}

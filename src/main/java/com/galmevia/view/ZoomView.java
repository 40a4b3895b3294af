/*
 * Zooms and pans its first child inside this view, between scale 1 and 3, with pinch and drag
 * gestures. onMeasure measures each child at the container size times the zoom. onLayout fits the
 * child centred into mOriRect once, then places every child at mContentL and mContentT with the
 * fitted size times the zoom. onInterceptTouchEvent feeds the scale detector and takes the gesture
 * when a second finger lands. onTouchEvent pans through move, and move hands clearly horizontal
 * drags to the parent when the child can't scroll sideways. mCurrentAction tracks a gesture from
 * move or scale to the layout that ends it.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

public class ZoomView extends ViewGroup implements ScaleGestureDetector.OnScaleGestureListener,
		Runnable {
	/**
	 * mScale is the gesture scale, clamped to MIN_SCALE..MAX_SCALE. mScaleCount is the factor used
	 * in measure and layout and returned by getScale. onScale multiplies mScaleCount by the ratio
	 * actually applied to mScale, and both are reset to 1 on resize or recoverSize.
	 */
	protected float mScale = 1;
	protected float mScaleCount = 1;
	private ScaleGestureDetector mDetector;
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 3.0f;
	/**
	 * True while this view handles drags itself; move clears it to hand a gesture to the parent,
	 * and onTouchEvent sets it again on up or cancel.
	 */
	private boolean mIsIntercept = true;
	private boolean mScrollable = true;
	private boolean mIsBrowse = false;
	private int mX = 0;
	private int mY = 0;
	private final int ACTION_NONE = 0;
	private final int ACTION_MOVE = 1;
	private final int ACTION_UP = 2;
	/**
	 * Goes from NONE to MOVE when move shifts the content, to UP on lift after a move or at scale
	 * end, and back to NONE in onLayout.
	 */
	private int mCurrentAction = ACTION_NONE;
	private int mWidthMeasureSpec;
	private int mHeightMeasureSpec;
	/**
	 * Fitted, centred rectangle of the child at scale 1; null until the first layout with a
	 * measured child, and again after each size change.
	 */
	private Rect mOriRect;
	private MotionEvent mMotionEvent;
	private View mCurrentView;
	/**
	 * Top-left corner where onLayout places the children; panning and scaling change it.
	 */
	private int mContentL;
	private int mContentT;
	private Context mContext;
	/**
	 * Value returned by onInterceptTouchEvent; a second finger sets it so pinches are taken from
	 * the children, and up or cancel clears it.
	 */
	private boolean mIsInterceptChild = false;

	private int mOldWidth = 0;
	private int mOldHeight = 0;
	private boolean mIsResize = false;
	
	private boolean mIsIgnoreEvent;	//是否忽略事件

	/**
	 * Subclass hook, called with the full measured bounds after a size change and from
	 * recoverSize.
	 */
	protected void onResize(Rect r) {
	}

	public float getScale() {
		return mScaleCount;
	}

	public ZoomView(Context context) {
		super(context);
		init(context);
	}

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mDetector = new ScaleGestureDetector(context, this);
	}

	public void openBrowse() {
		mIsBrowse = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// A new measured size drops the fit rectangle and the zoom, so onLayout recomputes them.
		if (mOldWidth != MeasureSpec.getSize(widthMeasureSpec)
				|| mOldHeight != MeasureSpec.getSize(heightMeasureSpec)) {
			mOriRect = null;
			mScaleCount = 1.0f;
			mScale = 1;

			mOldWidth = MeasureSpec.getSize(widthMeasureSpec);
			mOldHeight = MeasureSpec.getSize(heightMeasureSpec);

			mIsResize = true;
		}

		if (mIsResize) {
			mIsResize = false;
			// 测量大小变化了 子视图需要调整
			mWidthMeasureSpec = widthMeasureSpec;
			mHeightMeasureSpec = heightMeasureSpec;
			onResize(new Rect(0, 0, MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec)));
		}

		// Children get UNSPECIFIED specs of the container size times the zoom; for example, 1080
		// wide at mScaleCount 2.0 offers 2160.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * mScaleCount), MeasureSpec.UNSPECIFIED);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * mScaleCount), MeasureSpec.UNSPECIFIED);

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}

	@SuppressLint("NewApi")
	public  MotionEvent createMotionEvent(MotionEvent ev, float l, float t) {  
        int count=ev.getPointerCount();  
        MotionEvent.PointerProperties[] pointerPropertiess=new MotionEvent.PointerProperties[count];  
        MotionEvent.PointerCoords[] pointerCoordss=new MotionEvent.PointerCoords[count];  
        for(int i=0;i<count;i++){  
            MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();  
            ev.getPointerProperties(i, pointerProperties);  
            pointerPropertiess[i]=pointerProperties;  
            MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();  
            ev.getPointerCoords(i, pointerCoords);  
            pointerCoords.x=ev.getX(i)+ l;  
            pointerCoords.y=ev.getY(i)+ t;  
              
            pointerCoordss[i]=pointerCoords;  
        }  
        MotionEvent evNew=MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getPointerCount(), pointerPropertiess, pointerCoordss, ev.getMetaState(), ev.getButtonState(), ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags(), ev.getSource(), ev.getFlags());  
        return evNew;  
    } 
	/**
	 * Returns to scale 1 at the fitted position; it reads mOriRect, so a prior layout must have
	 * set it.
	 */
	public void recoverSize() {
		if (mScaleCount != 1) {
			mScaleCount = 1;
			mScale = 1;
			mContentL = mOriRect.left;	//按照最初矩形边界显示
			mContentT = mOriRect.top;
			onResize(new Rect(0, 0, MeasureSpec.getSize(mWidthMeasureSpec), MeasureSpec.getSize(mHeightMeasureSpec))); 
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The first child is dereferenced here, so at least one child is expected.
		View v = getChildAt(0);

		if (null == mOriRect && 0 != v.getMeasuredWidth()) {
			mOriRect = new Rect();

			int w = r - l;
			int h = b - t;

			// 计算缩放尺寸
			float scale = Math.min((float) w / v.getMeasuredWidth(),
					(float) h / v.getMeasuredHeight());

			int cw = (int) (v.getMeasuredWidth() * scale);
			int ch = (int) (v.getMeasuredHeight() * scale);

			// l , t , r , b 之间的空间
			// 这个是最初的位置
			mOriRect.left = (w - cw) / 2;
			mOriRect.top = (h - ch) / 2;
			mOriRect.right = mOriRect.left + cw;
			mOriRect.bottom = mOriRect.top + ch;

			mContentL = mOriRect.left;
			mContentT = mOriRect.top;
		}

		if (null != mOriRect) {
			for (int i = 0; i < getChildCount(); i++) {
				View cv = getChildAt(i);
				// At scale 2 with mContentL -540, a 1080-wide rectangle puts the child from -540
				// to 1620.
				int cr = (int) (mOriRect.width() * mScaleCount + mContentL);
				int cb = (int) (mOriRect.height() * mScaleCount + mContentT);
				cv.layout(mContentL, mContentT, cr, cb);
			}
		}

		// A finished gesture ends after its layout, so panning is enabled again and onFinishLayout
		// sees the final positions.
		if (mCurrentAction == ACTION_UP) {
			mCurrentAction = ACTION_NONE;
			mScrollable = true;
			onFinishLayout();
		}

	}

	protected void onFinishLayout() {
	}

	/**
	 * Applies a drag delta after checking the child's edges as they would be after the move,
	 * zeroing each axis that can't scroll; it relies on mCurrentView and mMotionEvent set by
	 * onTouchEvent.
	 */
	public void move(int disX, int disY) {
		int l = disX + mCurrentView.getLeft();
		int t = disY + mCurrentView.getTop();
		int r = disX + mCurrentView.getRight();
		int b = disY + mCurrentView.getBottom();
		// Horizontal movement is dropped when the child fits, or the moved left edge would be at
		// or right of 0, or the moved right edge at or left of the width; for example, a child at
		// left 0 dragged +20 gives l = 20 and stays put.
		if (mCurrentView.getWidth() <= this.getWidth() || l >= 0 || r <= this.getWidth()) {
			// 横向无法滚动时，明显的横向滑动交给父视图处理
			if (Math.abs(disX) > Math.abs(disY) * 3
					&& !(mIsBrowse && mScaleCount > 1)) {
				// A drag whose dx is more than three times dy (31 against 10, say) goes to the
				// parent unless browsing while zoomed: a synthetic DOWN in parent coordinates
				// starts the parent's gesture, and onTouchEvent forwards the rest.
				mIsIntercept = false;
				MotionEvent event = MotionEvent.obtain(
						mMotionEvent.getEventTime(), mMotionEvent.getEventTime(),
						MotionEvent.ACTION_DOWN, mMotionEvent.getX() + this.getLeft(), mMotionEvent.getY() + this.getTop(),
						mMotionEvent.getMetaState());
				((View) getParent()).onTouchEvent(event);
			}
			disX = 0;
		}

		// Vertical panning works only when the child is taller than this view and neither moved
		// edge would come inside it.
		if (mCurrentView.getHeight() > this.getHeight()) {
			if (t >= 0 || b <= this.getHeight()) {
				disY = 0;
			}
		} else {
			disY = 0;
		}
		
		// MOVE is recorded only for a real shift, so a lift after a blocked drag asks for no
		// closing layout.
		if (disX != 0 || disY != 0) {
			mCurrentAction = ACTION_MOVE;
		}
		
		mContentL += disX;
		mContentT += disY;
		requestLayout();
	}

	public void setIsInterceptChild(boolean isInterceptChild) {
		mIsInterceptChild = isInterceptChild;
	}

	public void setIsIgnoreEvent(boolean is) {
		mIsIgnoreEvent = is;
	}

	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// The detector also sees events here because events a child consumes never reach
		// onTouchEvent.
		if (!mIsIgnoreEvent) {
			mDetector.onTouchEvent(ev);
			if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				mIsInterceptChild = true;
			}
			return mIsInterceptChild;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handle = false;
		
		if (!mIsIgnoreEvent) {
			// The parent must be a ReaderView; once another view owns the gesture there, this one
			// returns false.
			ReaderView readerView = (ReaderView) this.getParent();
			if (readerView.getCurrentInterceptView() == null || readerView.getCurrentInterceptView() == this) {
				readerView.setCurrentInterceptView(this);
			} else {
				return false;
			}
			
			// Kept for move, which builds the parent's DOWN event from it.
			mMotionEvent = event;
			// After a hand-off, events are moved into parent coordinates and forwarded until the
			// gesture ends.
			if (!mIsIntercept) {
				((View) getParent()).onTouchEvent(createMotionEvent(event, getLeft(), getTop()));
				// A cancelled gesture ends like a lifted one.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mIsIntercept = true;
					mIsInterceptChild = false;
				}
				handle = true;
			} else {
				mCurrentView = getChildAt(0);
				mDetector.onTouchEvent(event);
				handle = true;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (mScrollable) {
						// Delta from the previous event, since mX and mY are updated after every
						// event, DOWN included.
						int curX = (int) event.getX() - mX;
						int curY = (int) event.getY() - mY;
						move(curX, curY);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mCurrentAction == ACTION_MOVE) {
						mCurrentAction = ACTION_UP;
						requestLayout();
					}
					mIsInterceptChild = false;
					break;
				default:
					break;
				}
				mX = (int) event.getX();
				mY = (int) event.getY();
			}
		}
		return handle;
	}

	@Override
	public void run() {
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Needs mCurrentView, which stays null until a touch reaches onTouchEvent; mOriRect is
		// read below too.
		if (null != mCurrentView) {
			float old = mScale;
			mScale *= detector.getScaleFactor();
			// Example: mScale 2.8 with factor 1.2 gives 3.36, clamped to 3.0, so sca = 3.0 / 2.8 ≈
			// 1.071 and mScaleCount grows only by that.
			mScale = Math.max(MIN_SCALE, Math.min(mScale, MAX_SCALE));
			float sca = mScale / old;
			mScaleCount *= sca;
			
			//缩放之后如果小于窗口则居中显示
			if (mCurrentView.getHeight() < this.getHeight() && mCurrentView.getTop() != ((this.getHeight() - mCurrentView.getHeight()) / 2)) {
				mContentT = (this.getHeight() - mCurrentView.getHeight()) / 2;
			} else {
				// The origin moves by (focus + |top|) times (sca - 1); for example, focusY 500,
				// top -200 and sca 1.1 move mContentT up by 70.
				mContentT -= (int) ((detector.getFocusY() + Math.abs(mCurrentView
					.getTop())) * (sca - 1));
			}
			
			if (mCurrentView.getWidth() < this.getWidth() && mCurrentView.getLeft() != ((this.getWidth() - mCurrentView.getWidth()) / 2)) {
				mContentL = (this.getWidth() - mCurrentView.getWidth()) / 2;
			} else {
				mContentL -= (int) ((detector.getFocusX() + Math.abs(mCurrentView
					.getLeft())) * (sca - 1));
			}
			
			// The clamps keep the scaled content covering mOriRect: its top no lower than the
			// rectangle's top and its bottom no higher than its bottom, and the same for left and
			// right.
			if (mContentT >= mOriRect.top) {
				mContentT = mOriRect.top;
			}

			if ((int) (mContentT + mOriRect.height() * mScaleCount) < mOriRect.bottom) {
				mContentT = (int) (mOriRect.bottom - mOriRect.height() * mScaleCount);
			}

			if (mContentL >= mOriRect.left) {
				mContentL = mOriRect.left;
			}

			if ((int) (mContentL + mOriRect.width() * mScaleCount) < mOriRect.right) {
				mContentL = (int) (mOriRect.right - mOriRect.width() * mScaleCount);
			}
			requestLayout();
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Panning pauses during a pinch and resumes in onLayout once onScaleEnd has marked UP.
		mScrollable = false;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mCurrentAction = ACTION_UP;
		requestLayout();
	}

}

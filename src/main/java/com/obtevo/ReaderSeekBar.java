/*
 * A seek bar with a percentage label, laid out from an inflated layout. setData sets the bar's
 * maximum to the page count; the bar's progress is one more than the zero-based page index.
 * setProgress adds the one and the touch-up callback takes it away again, so callers deal only in
 * page indexes.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.dorlarex.ireader.R;

import java.text.DecimalFormat;

public class ReaderSeekBar extends FrameLayout {

	private TextView mProgressTv;// 顶部进度百分比
	private SeekBar mSeekBarProgress;//进度条
	/**
	 * One decimal place at most, e.g. 33.333 is shown as "33.3" and 50.0 as "50".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0.#");//数字格式化
	private int mSumPage = 0;// 最大的页数
	/** 触发抬起事件的自定义监听接口 */
	private OnTouchUpListener mOnTouchUpListener;

	public void setOnTouchUpListener(OnTouchUpListener listener) {
		this.mOnTouchUpListener = listener;
	}

	public interface OnTouchUpListener {
		/**
		 * SeekBar抬起时调用此方法
		 * 
		 * @param progress
		 */
		public void touchUp(int progress);
	}

	public ReaderSeekBar(Context context) {
		super(context);
		initSeekBar(context);
	}

	public ReaderSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSeekBar(context);
	}

	/**
	 * 初始化滑动条
	 * 
	 * @param context
	 */
	private void initSeekBar(Context context) {
		ViewGroup seekbarGroup = (ViewGroup) ViewGroup.inflate(context,
				R.layout.group_reader_seekbar, null);
		LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(seekbarGroup, fl);
		mProgressTv = (TextView) seekbarGroup.findViewById(R.id.tv_progress);
		//滑动条
		mSeekBarProgress = ((SeekBar) seekbarGroup.findViewById(R.id.seekbar));
		mSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean flag) {
				// Progress over page count as a percentage, e.g. progress 25 of 50 pages gives 50;
				// the result is kept within 0 to 100.
				double d = ((double) i / (double) mSumPage) * 100;
				if (d < 0)
					d = 0;
				else if (d > 100) {
					d = 100;
				}
				mProgressTv.setText(mDecimalFormat.format(d) + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mOnTouchUpListener != null) {
					// Reports progress minus one as a page index, e.g. progress 25 gives 24; a
					// progress of 0 also reports 0.
					mOnTouchUpListener
							.touchUp(seekBar.getProgress() == 0 ? 0 : seekBar
									.getProgress() - 1);
				}
			}
		});
	}
    
	/**
	 * 获取滚动条control
	 * @return
	 */
	public SeekBar getSeekBar(){
		return mSeekBarProgress;
	}
	
	/**
	 * 设置数据刷新
	 * @param muPdf
	 */
	public void setData(MuPDFCore muPdf) {
		// The maximum equals the page count, so the last page's progress value sits at the bar's
		// end.
		mSumPage = muPdf.countPages();
		mSeekBarProgress.setMax(mSumPage);
		mSeekBarProgress.setProgress(0);
		// The label shows the first page as one page's share, e.g. 1 of 4 pages gives "25%", even
		// though progress is set to 0.
		mProgressTv.setText(mDecimalFormat.format(((double) 1 / mSumPage) * 100)
				+ "%");
	}
    
	public void setProgress(int position ){
		// Page index 0 becomes progress 1, matching the minus one taken away on touch-up.
		mSeekBarProgress.setProgress(position+1);
	}
}

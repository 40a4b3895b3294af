/*
 * Top bar that fills itself with the view_topbar layout; its two click methods do nothing
 * themselves.
 */
package com.obtevo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorlarex.ireader.R;

/**
 * 阅读页顶部导航条：返回、首页、目录、添加书签，点击由所在activity(android:onClick)处理
 */
public class TopBarView extends FrameLayout {

	public TopBarView(Context context) {
		super(context);
		// Inflated with no parent, so the match-parent layout params given here size the bar's
		// content.
		addView(ViewGroup.inflate(context, R.layout.view_topbar, null), new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 返回：导航条自身无需处理，activity随后关闭
	 */
	public void onBackClick(View view) {
	}

	/**
	 * 首页：导航条自身无需处理，activity随后回到首页
	 */
	public void onHomeClick(View view) {
	}
}

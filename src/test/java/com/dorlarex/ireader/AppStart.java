package com.dorlarex.ireader;

import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevo.CenterShowHorizontalScrollView;

import org.junit.Test;

/**
 * The README's start: the stub book server on this machine, then the app from its real start
 * (IbookApp, StartupActivity, the storage prompt allowed), printing the screen it reaches.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("book server: " + server.getUrl());
		HomePageActivity home = openHome();
		System.out.println("screen: " + home.getClass().getSimpleName());
		CenterShowHorizontalScrollView picker = home.findViewById(R.id.yearpicker);
		StringBuilder years = new StringBuilder("years:");
		for (int i = 0; i < picker.getLinear().getChildCount(); i++) {
			years.append(" ").append(((TextView) picker.getLinear().getChildAt(i).findViewById(R.id.tv_year)).getText())
					.append(i == picker.getSelectPosition() ? " (selected)" : "");
		}
		System.out.println(years);
		ViewPager shelf = home.findViewById(R.id.view_pager);
		waitFor(() -> !shelfBooks(shelf, shelf.getCurrentItem()).isEmpty());
		for (View book : shelfBooks(shelf, shelf.getCurrentItem())) {
			// The image loader knows a cover's address only while it loads it.
			ImageView cover = book.findViewById(R.id.image);
			waitFor(() -> cover.getDrawable() != null);
			System.out.println("book: cover " + cover.getDrawable().getIntrinsicWidth() + "x" + cover.getDrawable().getIntrinsicHeight()
					+ (book.findViewById(R.id.v_download).getVisibility() == View.VISIBLE ? ", download button" : ", downloaded"));
		}
	}
}

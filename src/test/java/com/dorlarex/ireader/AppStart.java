package com.dorlarex.ireader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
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
		ViewGroup shelf = home.findViewById(R.id.view_pager);
		waitFor(() -> printBooks(shelf, false) > 0);
		printBooks(shelf, true);
	}

	/** Counts (and prints) the books shown on the shelf's pages. */
	static int printBooks(ViewGroup shelf, boolean print) {
		int count = 0;
		for (int i = 0; i < shelf.getChildCount(); i++) {
			ViewGroup rows = shelf.getChildAt(i).findViewById(R.id.lv_bookpage);
			for (int r = 0; r < rows.getChildCount(); r++) {
				for (int id : new int[] { R.id.group_book1, R.id.group_book2, R.id.group_book3 }) {
					View book = rows.getChildAt(r).findViewById(id);
					if (book.findViewById(R.id.imagess).getVisibility() == View.VISIBLE) {
						count++;
						if (print) {
							String cover = ImageLoader.getInstance().getLoadingUriForView((ImageView) book.findViewById(R.id.image));
							System.out.println("book: cover " + cover.replaceAll("_\\d+x\\d+$", "") + (book.findViewById(R.id.v_download).getVisibility() == View.VISIBLE ? ", download button" : ", downloaded"));
						}
					}
				}
			}
		}
		return count;
	}
}

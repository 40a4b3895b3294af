/*
 * Home screen tests against the stub catalog: the year picker and the shelf pager staying in step,
 * pull to refresh reloading a cleared page, and back asking before the app exits.
 */
package com.dorlarex.ireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obtevo.BookPageView;
import com.obtevo.CenterShowHorizontalScrollView;
import com.util.Utils;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomePageTest extends AppTestBase {

	@Test
	public void shelfShowsTheYearsAndEachYearsBooks() throws Exception {
		HomePageActivity home = openHome();
		CenterShowHorizontalScrollView picker = home.findViewById(R.id.yearpicker);
		ViewPager pager = home.findViewById(R.id.view_pager);
		// The stub catalog has two years, 2025 and 2026, with one picker entry and one shelf page
		// for each.
		assertEquals(2, picker.getLinear().getChildCount());
		assertEquals(2, pager.getAdapter().getCount());
		// The current year is picked first, or the first year where it isn't in the catalog.
		int current = Math.max(0, Arrays.asList("2025", "2026").indexOf(Utils.getCurrentYear()));
		assertEquals(current, picker.getSelectPosition());
		assertEquals(current, pager.getCurrentItem());
		// Each year's page shows two books once its data has loaded.
		waitFor(() -> shelfBooks(pager, current).size() == 2);

		// A tap on the other year, then the arrow back.
		picker.getLinear().getChildAt(1 - current).performClick();
		assertEquals(1 - current, pager.getCurrentItem());
		waitFor(() -> shelfBooks(pager, 1 - current).size() == 2);
		// From page 1 the left arrow goes back to page 0, and from page 0 the right arrow goes to
		// page 1.
		home.findViewById(current == 0 ? R.id.v_left : R.id.v_right).performClick();
		assertEquals(current, pager.getCurrentItem());
		assertEquals("2025", ((TextView) picker.getLinear().getChildAt(0).findViewById(R.id.tv_year)).getText());
	}

	@Test
	public void pullToRefreshReloadsTheHomeData() throws Exception {
		HomePageActivity home = openHome();
		ViewPager pager = home.findViewById(R.id.view_pager);
		int current = pager.getCurrentItem();
		waitFor(() -> shelfBooks(pager, current).size() == 2);
		BookPageView page = (BookPageView) pager.getChildAt(current);
		// Clearing the page's data first shows that the books come back from the refresh.
		page.setData(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shelfBooks(pager, current).size());
		SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_ly);
		// The refresh listener is a private field of SwipeRefreshLayout, read by reflection so the
		// test can fire it as a pull would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		waitFor(() -> shelfBooks(pager, current).size() == 2);
		// The indicator is switched off once the reload finishes.
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void backAsksToExit() throws Exception {
		HomePageActivity home = openHome();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.exit_or_not), shadowOf(dialog).getMessage());
		// The negative button closes the dialog and leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A security manager that throws on checkExit turns the app's System.exit into an
		// exception, so the test JVM survives. checkPermission allows everything else, including
		// restoring the old manager.
		SecurityManager manager = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			// Reaching fail means no exit was attempted; the catch shows one was, and that the
			// activity was finishing before it.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertTrue(home.isFinishing());
		} finally {
			System.setSecurityManager(manager);
		}
	}
}

/*
 * Saves two bookmarks for a book and opens the bookmark list from its details screen. It then
 * slides the first row to show its delete button, deletes it, and taps the remaining row to open
 * the reader at that bookmark's page.
 */
package com.dorlarex.ireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.util.MD5;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BookmarkTest extends AppTestBase {

	@Test
	public void slideDeletesABookmarkAndATapOpensItsPage() throws Exception {
		BookDetailsActivity details = BookDetailsTest.openDetails("b2");
		String bookUrl = details.getIntent().getStringExtra("bookUrl");
		JSONArray marks = new JSONArray();
		marks.put(new JSONObject().put("bookUrl", bookUrl).put("mark", "one").put("date", "2026/01/01 10:00").put("percen", "33.3%").put("markPage", 0));
		marks.put(new JSONObject().put("bookUrl", bookUrl).put("mark", "two").put("date", "2026/01/02 10:00").put("percen", "100%").put("markPage", 2));
		// Bookmarks are stored under the MD5 of the book URL, the same key the bookmark screen
		// reads.
		CacheHandler.setBookMarksList(details, marks, MD5.getStringMD5String(bookUrl));
		details.findViewById(R.id.tv_bookmark).performClick();
		BookmarkActivity bookmarks = launch(BookmarkActivity.class, shadowOf(details).getNextStartedActivity());
		ListView list = bookmarks.findViewById(R.id.lv_bookmark);
		// Rows appear only after a layout pass, so the test waits until both are there.
		waitFor(() -> list.getChildCount() == 2);
		View row = list.getChildAt(0);
		assertEquals("one", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

		// Slide the first row sideways: its delete shows, and letting go opens nothing.
		long t = SystemClock.uptimeMillis();
		// Events go through the row's vertical middle so the down point maps to row 0.
		float y = row.getTop() + row.getHeight() / 2f;
		// x moves from 250 to 180 to 100 with y fixed. The 150px sideways move beyond the touch
		// slop reveals the row's delete button.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, y, 0));
		// Running delayed main-thread work shows that lifting the finger after the slide starts no
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_delete).getVisibility());
		assertNull(shadowOf(bookmarks).getNextStartedActivity());

		// Deleting the first row leaves only "two" stored, and the delete button is hidden again.
		row.findViewById(R.id.tv_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		JSONArray left = CacheHandler.getBookMarksList(bookmarks, MD5.getStringMD5String(bookUrl));
		assertEquals(1, left.length());
		assertEquals("two", left.getJSONObject(0).getString("mark"));
		assertEquals(View.GONE, row.findViewById(R.id.tv_delete).getVisibility());

		// Row 0 is now "two", whose markPage 2 is passed on, and the reader opens on page index 2.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(bookmarks).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("markPage", -1));
		assertEquals(2, ReaderTest.pdfView(launch(BookShowActivity.class, intent)).getCurrentPage());
	}
}

/*
 * Robolectric tests of the PDF reading screen and the views it uses. Each test launches the
 * reader, or builds a view in code, and drives it with synthetic touches, clicks or adapter
 * changes. It then asserts on the page index, on which views are visible, and on the bookmarks and
 * last-read page stored under the MD5 of the book URL. The static helpers do the shared work:
 * readerIntent builds the launch intent, find and pdfView walk the view tree, tap, fingers and lay
 * make input and layout, and numbered supplies an adapter whose size can change. Several tests
 * poll with waitFor because page bitmaps and thumbnails arrive asynchronously.
 */
package com.dorlarex.ireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmevia.view.HorizontalListView;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.PDFZoomView;
import com.galmevia.view.ReaderView;
import com.lorrarix.CacheHandler;
import com.obtevo.BookrackGridView;
import com.obtevo.TopBarView;
import com.util.MD5;
import com.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ReaderTest extends AppTestBase {

	/**
	 * The reader gets two things: the local path that pdfOf gives for the URL as the intent's
	 * data, and the URL itself as the bookUrl extra.
	 */
	static Intent readerIntent(String bookUrl) throws Exception {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(pdfOf(bookUrl).getPath())).putExtra("bookUrl", bookUrl);
	}

	/** The views of that type in the tree under root. */
	static <T extends View> List<T> find(View root, Class<T> type) {
		// The walk is depth-first with each parent before its children, so get(0) on the result is
		// the outermost, earliest match. With no match the list is empty and get(0) throws
		// IndexOutOfBoundsException.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/**
	 * Returns the first PDFView anywhere in the activity's window, searched from the decor view.
	 */
	static PDFView pdfView(BookShowActivity reader) {
		return find(reader.getWindow().getDecorView(), PDFView.class).get(0);
	}

	@Test
	public void readerShowsTheBooksRenderedPages() throws Exception {
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(downloaded("b1")));
		PDFView pdf = pdfView(reader);
		assertEquals(3, pdf.getBookPageCount());
		PDFZoomView page = (PDFZoomView) pdf.getMUPDFReaderView().getCurrentView();
		ImageView image = (ImageView) page.getPageView().getChildAt(0);
		// Pages render asynchronously, so the test polls until the page's first child holds a
		// bitmap.
		waitFor(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Across the middle: the page's red frame, then its white inside.
		boolean frame = false, inside = false;
		// Only the middle row is scanned, and the two flags are set independently. The test passes
		// if any pixel on that row is strongly red with low green and any pixel is pure white, in
		// whatever order.
		for (int x = 0; x < bitmap.getWidth(); x++) {
			int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
			frame |= Color.red(pixel) > 180 && Color.green(pixel) < 120;
			inside |= pixel == Color.WHITE;
		}
		assertTrue(frame && inside);
		// The overlay over the page is as large as the page.
		assertEquals(page.getPageView().getMeasuredWidth(), page.getPageView().getAppendViewGoup().getWidth());
	}

	@Test
	public void aMissingFileLeavesTheReaderEmpty() throws Exception {
		// No copy of this URL is downloaded first, so the reader is expected to find no pages and
		// add no child views.
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(server.getUrl() + "files/none.pdf"));
		PDFView pdf = pdfView(reader);
		assertEquals(0, pdf.getBookPageCount());
		assertEquals(0, pdf.getChildCount());
	}

	/**
	 * Sends down and up at the same point 50 ms apart with no move. It then idles the main looper
	 * so that click handlers posted by the view run before the caller asserts.
	 */
	static void tap(View view, float x, float y, long downTime) {
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void swipeThumbnailSeekBarAndTapMoveOrToggleTheReader() throws Exception {
		String bookUrl = downloaded("b1");
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(bookUrl));
		PDFView pdf = pdfView(reader);
		MUPDFReaderView pages = pdf.getMUPDFReaderView();
		// A swipe to the left turns to the next page.
		long t = SystemClock.uptimeMillis();
		// The swipe runs at mid height: down 10 px from the right edge, then moves 20 px further
		// left every 10 ms, then up 10 px from the left edge. For a 480 px wide view that is down
		// at 470, moves at 450, 430 and so on to 30, and up at 10.
		int y = pages.getHeight() / 2;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pages.getWidth() - 10, y, 0));
		for (int x = pages.getWidth() - 30; x > 10; x -= 20) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_UP, 10, y, 0));
		// Page indices start at zero, so index 1 is the second page.
		waitFor(() -> pdf.getCurrentPage() == 1);

		HorizontalListView strip = find(pdf, HorizontalListView.class).get(0);
		// Thumbnails are added asynchronously, and all three must be laid out before the third one
		// can be tapped.
		waitFor(() -> strip.getChildCount() == 3);
		View third = strip.getChildAt(2);
		// Taps the horizontal centre of the third thumbnail, just above the strip's bottom edge.
		// The reader should move to index 2 and store it as the last-read page, keyed by the MD5
		// of the URL.
		tap(strip, third.getLeft() + third.getWidth() / 2, strip.getHeight() - 5, SystemClock.uptimeMillis());
		assertEquals(2, pdf.getCurrentPage());
		assertEquals(2, CacheHandler.getLastReadKeyObj(reader, MD5.getStringMD5String(bookUrl)));

		SeekBar seekBar = find(pdf, SeekBar.class).get(0);
		// setProgress alone does not call onStopTrackingTouch, so the test calls the listener by
		// hand. Progress 1 is expected to give page index 0, so the bar counts pages from 1.
		seekBar.setProgress(1);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(0, pdf.getCurrentPage());
		assertEquals(0, CacheHandler.getLastReadKeyObj(reader, MD5.getStringMD5String(bookUrl)));

		TopBarView bar = find(pdf, TopBarView.class).get(0);
		// A tap in the middle of the page hides the top bar and the container of the thumbnail
		// strip; a second tap shows the bar again.
		tap(pages, pages.getWidth() / 2, y, SystemClock.uptimeMillis());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, ((View) strip.getParent()).getVisibility());
		tap(pages, pages.getWidth() / 2, y, SystemClock.uptimeMillis());
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void catalogGridMovesTheReaderToTheTappedPage() throws Exception {
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(downloaded("b1")));
		// The catalog button should start the grid activity with the page count in the count
		// extra. Robolectric records that intent instead of starting it, so the test launches the
		// grid itself.
		reader.findViewById(R.id.tv_cata).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("count", 0));
		CataListActivity grid = launch(CataListActivity.class, intent);
		GridView gridView = grid.findViewById(R.id.gridview);
		assertEquals(3, gridView.getNumColumns());
		assertEquals(3, gridView.getAdapter().getCount());
		// Clicking the third cell should close the grid and move the reader, which is still
		// running, to index 2.
		gridView.performItemClick(gridView.getChildAt(2), 2, 2);
		assertTrue(grid.isFinishing());
		assertEquals(2, pdfView(reader).getCurrentPage());

		// A shelf grid made in code draws its strips under the rows as they are scrolled.
		BookrackGridView shelf = new BookrackGridView(reader);
		// Twelve items of 200 px in three columns make four rows, 800 px of content in a grid 500
		// px tall, so the grid can scroll. After scrolling 50 px, the first row's top is at -50.
		shelf.setNumColumns(3);
		shelf.setAdapter(numbered(new int[] { 12 }, 200));
		lay(shelf, 600, 500);
		shelf.scrollListBy(50);
		assertTrue(shelf.getChildAt(0).getTop() < 0);
		List<Integer> strips = new ArrayList<Integer>();
		// This canvas records the top of each bitmap's destination rectangle instead of drawing,
		// so the test can check where the strips go.
		shelf.draw(new Canvas(Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				strips.add(dst.top);
			}
		});
		// The first strip should sit half of 60 dp above the bottom of the first row. If 60 dp
		// were 60 px, that is -50 + 200 - 30 = 120.
		assertEquals(shelf.getChildAt(0).getTop() + 200 - Utils.dipToPixels(reader, 60) / 2, (int) strips.get(0));
	}

	@Test
	public void bookmarkDialogSavesOnlyARemark() throws Exception {
		String bookUrl = downloaded("b1");
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(bookUrl));
		// Saving while the remark is still empty must keep the dialog open and store no bookmark.
		reader.findViewById(R.id.tv_bookmark_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_save).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(0, CacheHandler.getBookMarksList(reader, MD5.getStringMD5String(bookUrl)).length());

		((EditText) dialog.findViewById(R.id.edt_remark)).setText("a remark");
		// The counter shows the remark's length out of 100; "a remark" has 8 characters.
		assertEquals("8/100", ((TextView) dialog.findViewById(R.id.tv_count)).getText().toString());
		dialog.findViewById(R.id.btn_save).performClick();
		assertFalse(dialog.isShowing());
		JSONArray marks = CacheHandler.getBookMarksList(reader, MD5.getStringMD5String(bookUrl));
		assertEquals(1, marks.length());
		assertEquals("a remark", marks.getJSONObject(0).getString("mark"));
		// The mark is on page index 0 of the book's 3 pages and is shown as 33.3%, which equals (0
		// + 1) / 3 rounded to one decimal.
		assertEquals("33.3%", marks.getJSONObject(0).getString("percen"));
		assertEquals(0, marks.getJSONObject(0).getInt("markPage"));
	}

	@Test
	public void homeButtonLeavesOnlyTheHomeShelf() throws Exception {
		// Home, details, reader and catalog grid are all launched so the test can check that the
		// reader's home control finishes every screen except home.
		HomePageActivity home = openHome();
		String bookUrl = downloaded("b1");
		BookDetailsActivity details = launch(BookDetailsActivity.class, new Intent().putExtra("id", "b1").putExtra("bookUrl", bookUrl));
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(bookUrl));
		CataListActivity grid = launch(CataListActivity.class, new Intent().putExtra("bookUrl", bookUrl).putExtra("count", 3));
		// Clicks every text control in the top bar whose label equals the home label.
		for (TextView control : find(find(pdfView(reader), TopBarView.class).get(0), TextView.class)) {
			if (control.getText().toString().equals("首页")) {
				control.performClick();
			}
		}
		assertTrue(details.isFinishing() && reader.isFinishing() && grid.isFinishing());
		assertFalse(home.isFinishing());
	}

	/** A touch event with one pointer at each (x, y) pair. */
	static MotionEvent fingers(long downTime, long time, int action, float... xy) {
		// The number of pointers is xy.length / 2 rounded down, so an odd trailing value is
		// dropped. Pointer ids follow the order of the pairs.
		PointerProperties[] properties = new PointerProperties[xy.length / 2];
		PointerCoords[] coords = new PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// The arguments after the coordinates are: meta state 0, button state 0, x and y precision
		// 1, device id 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(downTime, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsThePage() throws Exception {
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(downloaded("b1")));
		MUPDFReaderView pages = pdfView(reader).getMUPDFReaderView();
		PDFZoomView page = (PDFZoomView) pages.getCurrentView();
		long t = SystemClock.uptimeMillis();
		float x = pages.getWidth() / 2f, y = pages.getHeight() / 2f;
		// Puts pointer index 1 into the action's pointer-index bits, so ACTION_POINTER_DOWN |
		// second and ACTION_POINTER_UP | second refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		pages.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, x, y - 50));
		pages.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y - 50, x, y + 50));
		// The fingers start 100 px apart and spread 20 px further each step until d = 250, when
		// they are 500 px apart. That fivefold spread is tested against a scale above 2.
		for (int d = 60; d <= 250; d += 10) {
			pages.dispatchTouchEvent(fingers(t, t + 10 + d, MotionEvent.ACTION_MOVE, x, y - d, x, y + d));
		}
		pages.dispatchTouchEvent(fingers(t, t + 300, MotionEvent.ACTION_POINTER_UP | second, x, y - 250, x, y + 250));
		pages.dispatchTouchEvent(fingers(t, t + 310, MotionEvent.ACTION_UP, x, y - 250));
		assertTrue(page.getScale() > 2);
		// The zoomed page gets a sharp patch drawn over the part on screen.
		ImageView patch = (ImageView) page.getPageView().getChildAt(1);
		waitFor(() -> patch.getDrawable() != null && ((BitmapDrawable) patch.getDrawable()).getBitmap() != null);
	}

	/** Views of the given height that hold their position as tag; the count may change. */
	static BaseAdapter numbered(int[] count, int height) {
		return new BaseAdapter() {
			public int getCount() {
				return count[0];
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused and its tag overwritten, so each tag names the
				// position the view now shows.
				View view = convertView != null ? convertView : new View(parent.getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
				view.setTag(position);
				return view;
			}
		};
	}

	static void lay(View view, int width, int height) {
		// Measures with exact specs and lays out at the origin, which gives a view built in code a
		// size without attaching it to a window.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void twoPagesAScreenKeepTheGroupsAroundAFarJumpAndFollowTheData() throws Exception {
		ReaderView pages = new ReaderView(RuntimeEnvironment.getApplication());
		int[] count = { 12 };
		BaseAdapter adapter = numbered(count, 100);
		pages.setAdapter(adapter);
		// setRow(2) puts two pages on a screen, so the pages pair up as 0-1, 2-3 and so on.
		pages.setRow(2);
		lay(pages, 1000, 500);
		// Jumping to 7 should keep the pair on screen, 6-7, and the pairs on either side, 4-5 and
		// 8-9, as children; the sorted tags check this.
		pages.selectPosition(7);
		List<Object> held = new ArrayList<Object>();
		for (int i = 0; i < pages.getChildCount(); i++) {
			held.add(pages.getChildAt(i).getTag());
		}
		// A null comparator sorts the Integer tags in their natural order.
		held.sort(null);
		assertEquals(List.of(4, 5, 6, 7, 8, 9), held);
		// Two items are added after layout. Selecting 13, which did not exist before, checks that
		// the view follows the grown data.
		count[0] = 14;
		adapter.notifyDataSetChanged();
		pages.selectPosition(13);
		assertEquals(13, pages.getCurrentPosition());
	}
}

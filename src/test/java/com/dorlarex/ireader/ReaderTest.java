package com.dorlarex.ireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmevia.view.HorizontalListView;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.PDFZoomView;
import com.lorrarix.CacheHandler;
import com.obtevo.TopBarView;
import com.util.MD5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReaderTest extends AppTestBase {

	static Intent readerIntent(String bookUrl) throws Exception {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(pdfOf(bookUrl).getPath())).putExtra("bookUrl", bookUrl);
	}

	/** The views of that type in the tree under root. */
	static <T extends View> List<T> find(View root, Class<T> type) {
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
		waitFor(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Across the middle: the page's red frame, then its white inside.
		boolean frame = false, inside = false;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
			frame |= Color.red(pixel) > 180 && Color.green(pixel) < 120;
			inside |= pixel == Color.WHITE;
		}
		assertTrue(frame && inside);
	}

	@Test
	public void aMissingFileLeavesTheReaderEmpty() throws Exception {
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(server.getUrl() + "files/none.pdf"));
		PDFView pdf = pdfView(reader);
		assertEquals(0, pdf.getBookPageCount());
		assertEquals(0, pdf.getChildCount());
	}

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
		int y = pages.getHeight() / 2;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pages.getWidth() - 10, y, 0));
		for (int x = pages.getWidth() - 30; x > 10; x -= 20) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_UP, 10, y, 0));
		waitFor(() -> pdf.getCurrentPage() == 1);

		HorizontalListView strip = find(pdf, HorizontalListView.class).get(0);
		waitFor(() -> strip.getChildCount() == 3);
		View third = strip.getChildAt(2);
		tap(strip, third.getLeft() + third.getWidth() / 2, strip.getHeight() - 5, SystemClock.uptimeMillis());
		assertEquals(2, pdf.getCurrentPage());
		assertEquals(2, CacheHandler.getLastReadKeyObj(reader, MD5.getStringMD5String(bookUrl)));

		SeekBar seekBar = find(pdf, SeekBar.class).get(0);
		seekBar.setProgress(1);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(0, pdf.getCurrentPage());
		assertEquals(0, CacheHandler.getLastReadKeyObj(reader, MD5.getStringMD5String(bookUrl)));

		TopBarView bar = find(pdf, TopBarView.class).get(0);
		tap(pages, pages.getWidth() / 2, y, SystemClock.uptimeMillis());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, ((View) strip.getParent()).getVisibility());
		tap(pages, pages.getWidth() / 2, y, SystemClock.uptimeMillis());
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void catalogGridMovesTheReaderToTheTappedPage() throws Exception {
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(downloaded("b1")));
		reader.findViewById(R.id.tv_cata).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("count", 0));
		CataListActivity grid = launch(CataListActivity.class, intent);
		GridView gridView = grid.findViewById(R.id.gridview);
		assertEquals(3, gridView.getNumColumns());
		assertEquals(3, gridView.getAdapter().getCount());
		gridView.performItemClick(gridView.getChildAt(2), 2, 2);
		assertTrue(grid.isFinishing());
		assertEquals(2, pdfView(reader).getCurrentPage());
	}

	@Test
	public void bookmarkDialogSavesOnlyARemark() throws Exception {
		String bookUrl = downloaded("b1");
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(bookUrl));
		reader.findViewById(R.id.tv_bookmark_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_save).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(0, CacheHandler.getBookMarksList(reader, MD5.getStringMD5String(bookUrl)).length());

		((EditText) dialog.findViewById(R.id.edt_remark)).setText("a remark");
		assertEquals("8/100", ((TextView) dialog.findViewById(R.id.tv_count)).getText().toString());
		dialog.findViewById(R.id.btn_save).performClick();
		assertFalse(dialog.isShowing());
		JSONArray marks = CacheHandler.getBookMarksList(reader, MD5.getStringMD5String(bookUrl));
		assertEquals(1, marks.length());
		assertEquals("a remark", marks.getJSONObject(0).getString("mark"));
		assertEquals("33.3%", marks.getJSONObject(0).getString("percen"));
		assertEquals(0, marks.getJSONObject(0).getInt("markPage"));
	}

	@Test
	public void homeButtonLeavesOnlyTheHomeShelf() throws Exception {
		HomePageActivity home = openHome();
		String bookUrl = downloaded("b1");
		BookDetailsActivity details = launch(BookDetailsActivity.class, new Intent().putExtra("id", "b1").putExtra("bookUrl", bookUrl));
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(bookUrl));
		CataListActivity grid = launch(CataListActivity.class, new Intent().putExtra("bookUrl", bookUrl).putExtra("count", 3));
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
		return MotionEvent.obtain(downTime, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsThePage() throws Exception {
		BookShowActivity reader = launch(BookShowActivity.class, readerIntent(downloaded("b1")));
		MUPDFReaderView pages = pdfView(reader).getMUPDFReaderView();
		PDFZoomView page = (PDFZoomView) pages.getCurrentView();
		long t = SystemClock.uptimeMillis();
		float x = pages.getWidth() / 2f, y = pages.getHeight() / 2f;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		pages.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, x, y - 50));
		pages.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y - 50, x, y + 50));
		for (int d = 60; d <= 250; d += 10) {
			pages.dispatchTouchEvent(fingers(t, t + 10 + d, MotionEvent.ACTION_MOVE, x, y - d, x, y + d));
		}
		pages.dispatchTouchEvent(fingers(t, t + 300, MotionEvent.ACTION_POINTER_UP | second, x, y - 250, x, y + 250));
		pages.dispatchTouchEvent(fingers(t, t + 310, MotionEvent.ACTION_UP, x, y - 250));
		assertTrue(page.getScale() > 2);
	}
}

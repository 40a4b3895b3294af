/*
 * Robolectric tests of the book details screen against the stub server. They cover opening it from
 * the shelf, cutting page thumbnails, cropping books in sequence, the server's error message for
 * an unknown book, and the catalog and last-read openers.
 */
package com.dorlarex.ireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrarix.PdfCropHandler;
import com.util.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BookDetailsTest extends AppTestBase {

	/**
	 * Copies the PDF into the download folder first, then waits until the publisher text is
	 * filled, which marks the details as loaded.
	 */
	static BookDetailsActivity openDetails(String id) throws Exception {
		String bookUrl = downloaded(id);
		Intent intent = new Intent().putExtra("id", id).putExtra("imgUrl", server.getUrl() + "files/" + id + ".png").putExtra("bookUrl", bookUrl);
		BookDetailsActivity details = launch(BookDetailsActivity.class, intent);
		waitFor(() -> ((TextView) details.findViewById(R.id.tv_publish)).length() > 0);
		return details;
	}

	@Test
	public void tappingADownloadedBookOpensItsDetails() throws Exception {
		// Both books are put in place because which one is first on the shelf depends on the
		// current year; the title and issue checks choose by id.
		downloaded("b1");
		downloaded("b3");
		HomePageActivity home = openHome();
		String id = ShelfTest.firstBookId(home);
		// The mask layer over a cover is the tap target that starts the details screen.
		ShelfTest.firstBook(home).findViewById(R.id.v_masklayer).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(BookDetailsActivity.class.getName(), intent.getComponent().getClassName());
		BookDetailsActivity details = launch(BookDetailsActivity.class, intent);
		waitFor(() -> ((TextView) details.findViewById(R.id.tv_publish)).length() > 0);
		assertEquals(id.equals("b1") ? "春之卷" : "秋之卷", details.getTitleTextView().getText().toString());
		assertEquals(id.equals("b1") ? "2025年 第1期 总第12期" : "2026年 第1期 总第14期", ((TextView) details.findViewById(R.id.tv_periods)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.tv_intro_content)).getText().toString().contains("共三页"));
		assertEquals("示例出版社", ((TextView) details.findViewById(R.id.tv_publish)).getText().toString());
		ListView catalog = details.findViewById(R.id.ex_listview);
		// The stub catalog has three entries, and entry 1 is titled "正文".
		assertEquals(3, catalog.getAdapter().getCount());
		assertEquals("正文", ((TextView) catalog.getAdapter().getView(1, null, catalog)).getText().toString());
	}

	@Test
	public void pageThumbnailsAreCutIntoTheThumbnailFolder() throws Exception {
		BookDetailsActivity details = openDetails("b2");
		// The thumbnail folder is keyed by the MD5 of the book URL. Waiting for 2.jpg, the third
		// page, means all three have been cut.
		File folder = CacheHandler.getBookThumbnailDirs(details, MD5.getStringMD5String(details.getIntent().getStringExtra("bookUrl")));
		waitFor(() -> new File(folder, "2.jpg").exists());
		assertTrue(new File(folder, "0.jpg").length() > 0);
		assertTrue(new File(folder, "1.jpg").length() > 0);
	}

	@Test
	public void booksCutOneAfterAnotherKeepTheirOwnThumbnails() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<Runnable> queued = new ArrayList<Runnable>();
		// Tasks go into this list instead of running, so all three crops are queued before any
		// starts; forEach below runs them in order.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		// The stub has no none.pdf, so this crop cannot open its PDF.
		String first = downloaded("b1"), missing = server.getUrl() + "files/none.pdf";
		PdfCropHandler.getInstance().cropPdf(context, first);
		PdfCropHandler.getInstance().cropPdf(context, downloaded("b3"));
		// A book whose PDF can't be opened gets no thumbnails of the book before it.
		PdfCropHandler.getInstance().cropPdf(context, missing);
		queued.forEach(Runnable::run);
		// The first book keeps its three thumbnails, and the failing book's folder stays empty.
		assertEquals(3, CacheHandler.getBookThumbnailDirs(context, MD5.getStringMD5String(first)).list().length);
		assertEquals(0, CacheHandler.getBookThumbnailDirs(context, MD5.getStringMD5String(missing)).list().length);
	}

	@Test
	public void anUnknownBookShowsTheServersMessage() throws Exception {
		// The stub server does not know "nope". Its error reply is parsed from the error stream,
		// and the screen shows its message as a toast.
		Intent intent = new Intent().putExtra("id", "nope").putExtra("bookUrl", server.getUrl() + "files/nope.pdf");
		BookDetailsActivity details = launch(BookDetailsActivity.class, intent);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有找到这本书", ShadowToast.getTextOfLatestToast());
		// No details were filled in, so the publisher text stays empty.
		assertEquals(0, ((TextView) details.findViewById(R.id.tv_publish)).length());
	}

	@Test
	public void openersStartTheReaderAtTheirPage() throws Exception {
		BookDetailsActivity details = openDetails("b4");
		String bookUrl = details.getIntent().getStringExtra("bookUrl");
		ListView catalog = details.findViewById(R.id.ex_listview);
		// Catalog entry 2 has page 3 (1-based), and the reader opens on page index 2.
		catalog.performItemClick(null, 2, 2);
		Intent entry = shadowOf(details).getNextStartedActivity();
		assertEquals(3, entry.getIntExtra("page", 0));
		assertEquals(Intent.ACTION_VIEW, entry.getAction());
		// The data URI must point at the same file the test copied, the MD5-named PDF in the
		// download folder.
		assertEquals(pdfOf(bookUrl).getPath(), entry.getData().getPath());
		assertEquals(2, ReaderTest.pdfView(launch(BookShowActivity.class, entry)).getCurrentPage());

		((View) details.findViewById(R.id.image).getParent()).performClick();
		assertEquals(0, shadowOf(details).getNextStartedActivity().getIntExtra("lastPage", -1));
		CacheHandler.saveLastReadKey(details, MD5.getStringMD5String(bookUrl), 1);
		details.onLastRead(null);
		assertEquals(1, shadowOf(details).getNextStartedActivity().getIntExtra("lastPage", -1));
	}
}

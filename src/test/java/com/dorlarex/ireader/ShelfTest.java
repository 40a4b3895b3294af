package com.dorlarex.ireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.model.Loader;
import com.obtevo.CircleProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShelfTest extends AppTestBase {

	/** The first book slot of the shelf page on show, once the home data has filled it. */
	static View firstBook(HomePageActivity home) throws Exception {
		ViewPager pager = home.findViewById(R.id.view_pager);
		waitFor(() -> !shelfBooks(pager, pager.getCurrentItem()).isEmpty());
		return shelfBooks(pager, pager.getCurrentItem()).get(0);
	}

	/** The first book of the year on show: 2025's first book is b1, 2026's is b3. */
	static String firstBookId(HomePageActivity home) {
		return ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem() == 0 ? "b1" : "b3";
	}

	@Test
	public void downloadShowsItsProgressThenTheBookAsDownloaded() throws Exception {
		HomePageActivity home = openHome();
		View book = firstBook(home);
		String bookUrl = server.getUrl() + "files/" + firstBookId(home) + ".pdf";
		long size = new File("stubs/catalog/books/" + firstBookId(home) + ".pdf").length();
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_download).getVisibility());
		book.findViewById(R.id.v_download).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.group_progress).getVisibility());
		waitFor(() -> book.findViewById(R.id.v_masklayer).getVisibility() == View.VISIBLE);
		CircleProgressBar ring = book.findViewById(R.id.view_circleprogressbar);
		assertEquals(size, ring.getMax());
		assertEquals(size, ring.getProgress());
		assertEquals(View.GONE, book.findViewById(R.id.v_download).getVisibility());
		assertEquals(size, pdfOf(bookUrl).length());
		assertFalse(Loader.getInstance().isLoading());
	}

	@Test
	public void downloadResumesAPartialFileByRange() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String bookUrl = server.getUrl() + "files/b2.pdf";
		byte[] whole = Files.readAllBytes(new File("stubs/catalog/books/b2.pdf").toPath());
		File temp = new File(pdfOf(bookUrl).getPath().replace(".pdf", ".temp"));
		try (FileOutputStream out = new FileOutputStream(temp)) {
			out.write(Arrays.copyOf(whole, 500));
		}
		final Object[] finished = new Object[1];
		Loader.getInstance().startDownLoad(new com.obtevo.BookPageBaseView(context) {
			@Override
			public void taskLoadFinished(String url, Object result) {
				finished[0] = url;
			}
		}, context, bookUrl);
		waitFor(() -> finished[0] != null);
		assertArrayEquals(whole, Files.readAllBytes(pdfOf(bookUrl).toPath()));
		assertFalse(temp.exists());
	}

	@Test
	public void offlineDownloadShowsAToast() throws Exception {
		HomePageActivity home = openHome();
		View book = firstBook(home);
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		book.findViewById(R.id.v_download).performClick();
		assertEquals(home.getString(R.string.internet_avaiable_false), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, book.findViewById(R.id.group_progress).getVisibility());
		assertFalse(Loader.getInstance().isLoading());
	}

	@Test
	public void longPressShowsTheXWhichDeletesTheBook() throws Exception {
		downloaded("b1");
		downloaded("b3");
		HomePageActivity home = openHome();
		View book = firstBook(home);
		File pdf = pdfOf(server.getUrl() + "files/" + firstBookId(home) + ".pdf");
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_masklayer).getVisibility());
		book.findViewById(R.id.v_masklayer).performLongClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_x).getVisibility());
		book.findViewById(R.id.v_x).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pdf.exists());
		assertEquals(View.GONE, book.findViewById(R.id.v_x).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_download).getVisibility());
	}
}

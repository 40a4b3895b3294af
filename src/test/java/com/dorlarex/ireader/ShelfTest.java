/*
 * Robolectric tests of the book slots on the home shelf and of the Loader singleton, which
 * downloads book PDFs from the local catalog server. Some tests click the download, ring and
 * delete controls of the first slot on show and wait for the slot's views to change. Others call
 * Loader.startDownLoad directly with listeners subclassed from BookPageBaseView. Where a download
 * must be caught part-way, holdingAt blocks inside a progress callback on semaphores, so the test
 * decides when the download goes on. Finished files are compared byte for byte with the catalog's
 * PDFs, and partial ones are checked through the .temp file beside the final path.
 */
package com.dorlarex.ireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.caltevex.DataLoader;
import com.model.Loader;
import com.obtevo.BookPageBaseView;
import com.obtevo.CircleProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;

import bookserver.BookServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShelfTest extends AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The first book slot of the shelf page on show, once the home data has filled it. */
	static View firstBook(HomePageActivity home) throws Exception {
		// Book slots are filled when the home data arrives asynchronously, so the test polls the
		// current page's list until it is not empty.
		ViewPager pager = home.findViewById(R.id.view_pager);
		waitFor(() -> !shelfBooks(pager, pager.getCurrentItem()).isEmpty());
		return shelfBooks(pager, pager.getCurrentItem()).get(0);
	}

	/** The first book of the year on show: 2025's first book is b1, 2026's is b3. */
	static String firstBookId(HomePageActivity home) {
		// Only two shelf pages are told apart: any page other than 0 is taken to start with b3.
		return ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem() == 0 ? "b1" : "b3";
	}

	@Test
	public void downloadShowsItsProgressThenTheBookAsDownloaded() throws Exception {
		HomePageActivity home = openHome();
		View book = firstBook(home);
		String bookUrl = server.getUrl() + "files/" + firstBookId(home) + ".pdf";
		// The book's size in bytes; the ring's maximum and its final progress must both equal it.
		long size = new File("stubs/catalog/books/" + firstBookId(home) + ".pdf").length();
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_download).getVisibility());
		book.findViewById(R.id.v_download).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.group_progress).getVisibility());
		// The mask layer shows once the slot is marked as downloaded, which the test awaits as the
		// end of the download.
		waitFor(() -> book.findViewById(R.id.v_masklayer).getVisibility() == View.VISIBLE);
		CircleProgressBar ring = book.findViewById(R.id.view_circleprogressbar);
		assertEquals(size, ring.getMax());
		assertEquals(size, ring.getProgress());
		assertEquals(View.GONE, book.findViewById(R.id.v_download).getVisibility());
		assertEquals(size, pdfOf(bookUrl).length());
		assertFalse(Loader.getInstance().isLoading());
	}

	/** Downloads the book over its first 500 bytes already on disk, with no shelf on show. */
	static void resume(String bookUrl, byte[] whole) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The partial download sits beside the final PDF, with .temp in place of .pdf. Writing the
		// first 500 bytes there means the loader is expected to fetch only the rest.
		File temp = new File(pdfOf(bookUrl).getPath().replace(".pdf", ".temp"));
		try (FileOutputStream out = new FileOutputStream(temp)) {
			out.write(Arrays.copyOf(whole, 500));
		}
		final Object[] finished = new Object[1];
		// This listener only records the URL when the download finishes; no shelf view is
		// involved.
		Loader.getInstance().startDownLoad(new com.obtevo.BookPageBaseView(context) {
			@Override
			public void taskLoadFinished(String url, Object result) {
				finished[0] = url;
			}
		}, context, bookUrl);
		waitFor(() -> finished[0] != null);
		assertArrayEquals(whole, Files.readAllBytes(pdfOf(bookUrl).toPath()));
		// The .temp file must be gone once the download is complete.
		assertFalse(temp.exists());
	}

	@Test
	public void downloadResumesAPartialFileByRange() throws Exception {
		byte[] whole = Files.readAllBytes(new File("stubs/catalog/books/b2.pdf").toPath());
		resume(server.getUrl() + "files/b2.pdf", whole);
		// A server that ignores Range sends the whole file again.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, whole.length);
			exchange.getResponseBody().write(whole);
			exchange.close();
		});
		plain.start();
		try {
			resume("http://127.0.0.1:" + plain.getAddress().getPort() + "/b2.pdf", whole);
		} finally {
			plain.stop(0);
		}
	}

	/** A listener that holds the download thread at its given progress until released. */
	static BookPageBaseView holdingAt(Context context, int call, Semaphore held, Semaphore released) {
		return new BookPageBaseView(context) {
			int calls;

			@Override
			public void taskLoading(String url, int current, int ms, long me, String progressStr) {
				if (++calls == call) {
					held.release();
					released.acquireUninterruptibly();
				}
			}
		};
	}

	@Test
	public void aListenerJoiningARunningDownloadIsToldItsEnd() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String bookUrl = server.getUrl() + "files/b4.pdf";
		Semaphore held = new Semaphore(0), released = new Semaphore(0);
		Loader.getInstance().startDownLoad(holdingAt(context, 1, held, released), context, bookUrl);
		// Waits until the first download has reported progress, so it is surely running when a
		// second listener joins it with the same URL.
		held.acquire();
		final Object[] finished = new Object[1];
		Loader.getInstance().startDownLoad(new BookPageBaseView(context) {
			@Override
			public void taskLoadFinished(String url, Object result) {
				finished[0] = url;
			}
		}, context, bookUrl);
		// Lets the download go on; only the listener that joined records its end.
		released.release();
		waitFor(() -> finished[0] != null);
		assertEquals(new File("stubs/catalog/books/b4.pdf").length(), pdfOf(bookUrl).length());
	}

	@Test
	public void tappingTheRingStopsTheDownloadAndDownloadResumesIt() throws Exception {
		// A copy of the sample catalog whose first book on show has 4 MB more bytes in its PDF.
		Path sample = new File("stubs/catalog").toPath(), catalog = folder.getRoot().toPath().resolve("catalog");
		// Files.walk lists a directory before its contents, so each folder is copied, as an empty
		// folder, before the files in it.
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, catalog.resolve(sample.relativize(file)));
			}
		}
		BookServer bigServer = new BookServer(0, catalog.toFile());
		// Points the app at the copied catalog before home opens and loads its data.
		System.setProperty(DataLoader.ServerUrlProperty, bigServer.getUrl());
		HomePageActivity home = openHome();
		View book = firstBook(home);
		String id = firstBookId(home);
		Path pdf = catalog.resolve("books/" + id + ".pdf");
		// Appends 4 << 20, that is 4,194,304, zero bytes after the server has started. The server
		// reads the file on each request, so the larger file is what gets served.
		Files.write(pdf, new byte[4 << 20], StandardOpenOption.APPEND);
		byte[] served = Files.readAllBytes(pdf);
		String bookUrl = bigServer.getUrl() + "files/" + id + ".pdf";
		// The download waits behind this in AsyncTask's line until the test's listener and then the
		// shelf have joined it. The listener holds the download thread at its second progress until
		// the ring is tapped and gone, so the shelf's last progress message comes after the stop.
		Semaphore queued = new Semaphore(0), held = new Semaphore(0), released = new Semaphore(0);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::acquireUninterruptibly);
		Loader.getInstance().startDownLoad(holdingAt(home, 2, held, released), home, bookUrl);
		book.findViewById(R.id.v_download).performClick();
		queued.release();
		CircleProgressBar ring = book.findViewById(R.id.view_circleprogressbar);
		// The test needs both the listener's hold and some progress on the shelf ring before
		// tapping, so that the stop lands part-way through the download.
		waitFor(() -> held.availablePermits() > 0 && ring.getProgress() > 0);
		ring.performClick();
		waitFor(() -> book.findViewById(R.id.group_progress).getVisibility() == View.GONE);
		released.release();
		waitFor(() -> !Loader.getInstance().isLoading());
		// Idles the main looper so that messages posted by the download thread after the stop are
		// handled before the slot is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_download).getVisibility());
		File temp = new File(pdfOf(bookUrl).getPath().replace(".pdf", ".temp"));
		// The stop should leave a partial .temp file and no final PDF. The second click then
		// resumes from that file and must yield exactly the served bytes.
		assertTrue(temp.length() > 0 && temp.length() < served.length);
		assertFalse(pdfOf(bookUrl).exists());
		book.findViewById(R.id.v_download).performClick();
		waitFor(() -> book.findViewById(R.id.v_masklayer).getVisibility() == View.VISIBLE);
		assertArrayEquals(served, Files.readAllBytes(pdfOf(bookUrl).toPath()));
		bigServer.stop();
	}

	@Test
	public void offlineDownloadShowsAToast() throws Exception {
		HomePageActivity home = openHome();
		View book = firstBook(home);
		// With no active network, the click must show the offline toast and start no download.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		book.findViewById(R.id.v_download).performClick();
		assertEquals(home.getString(R.string.internet_avaiable_false), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, book.findViewById(R.id.group_progress).getVisibility());
		assertFalse(Loader.getInstance().isLoading());
	}

	@Test
	public void longPressShowsTheXWhichDeletesTheBook() throws Exception {
		// Both books are downloaded so that the first slot is a downloaded book on whichever shelf
		// page is shown.
		downloaded("b1");
		downloaded("b3");
		HomePageActivity home = openHome();
		View book = firstBook(home);
		File pdf = pdfOf(server.getUrl() + "files/" + firstBookId(home) + ".pdf");
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_masklayer).getVisibility());
		book.findViewById(R.id.v_masklayer).performLongClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_x).getVisibility());
		book.findViewById(R.id.v_x).performClick();
		// Runs the work that the deletion posted before the file and the slot are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pdf.exists());
		assertEquals(View.GONE, book.findViewById(R.id.v_x).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.v_download).getVisibility());
	}
}

package com.dorlarex.ireader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.caltevex.DataLoader;
import com.lorrarix.CacheHandler;
import com.util.MD5;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bookserver.BookServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app under Robolectric against the stub book server on localhost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static BookServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new BookServer(Integer.getInteger("port", 0), new File("stubs/catalog"));
		}
		System.setProperty(DataLoader.ServerUrlProperty, server.getUrl());
	}

	/** A catalog book's URL, its PDF already in the download folder as the app names it. */
	static String downloaded(String id) throws Exception {
		String bookUrl = server.getUrl() + "files/" + id + ".pdf";
		Files.copy(new File("stubs/catalog/books/" + id + ".pdf").toPath(), pdfOf(bookUrl).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return bookUrl;
	}

	static File pdfOf(String bookUrl) throws Exception {
		return new File(CacheHandler.getDownLoadCacheDir(RuntimeEnvironment.getApplication()), MD5.getStringMD5String(bookUrl) + ".pdf");
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The real start: StartupActivity asks for storage, the user allows it, the version check runs. */
	static StartupActivity startApp() {
		StartupActivity startup = launch(StartupActivity.class, null);
		String[] permissions = shadowOf(startup).getLastRequestedPermission().requestedPermissions;
		// The permission prompt is itself a started activity.
		shadowOf(startup).getNextStartedActivity();
		shadowOf(startup.getApplication()).grantPermissions(permissions);
		startup.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		return startup;
	}

	/** The book slots that show a book on the shelf page at that position. */
	static List<View> shelfBooks(ViewPager pager, int position) {
		List<View> books = new ArrayList<View>();
		ViewGroup rows = pager.getChildAt(position).findViewById(R.id.lv_bookpage);
		for (int r = 0; r < rows.getChildCount(); r++) {
			for (int id : new int[] { R.id.group_book1, R.id.group_book2, R.id.group_book3 }) {
				View book = rows.getChildAt(r).findViewById(id);
				if (book.findViewById(R.id.imagess).getVisibility() == View.VISIBLE) {
					books.add(book);
				}
			}
		}
		return books;
	}

	static HomePageActivity openHome() throws InterruptedException {
		StartupActivity startup = startApp();
		waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
		HomePageActivity home = launch(HomePageActivity.class, shadowOf(startup).getNextStartedActivity());
		// The year picker selects the current year half a second after start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return home;
	}
}

/*
 * Tests ZipManager on a zip written by hand into the download cache. The listener fields record
 * the name that each callback reports, and the test polls them until the asynchronous task has
 * called back. It checks extraction into the book folder, that an entry pointing outside that
 * folder writes nothing, that the zip is removed and the task ends, and the error reported for a
 * name with no zip.
 */
package com.dorlarex.ireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorrarix.CacheHandler;
import com.model.ZipManager;
import com.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ZipManagerTest extends AppTestBase {
	private String finished, error;

	private final ZipManager.ZipListener listener = new ZipManager.ZipListener() {
		public void zipStarted(String urlName) {
		}

		public void zipFinished(String urlName, Object object) {
			finished = urlName;
		}

		public void zipCanceled(String urlName) {
		}

		public void zipError(String urlName, String message) {
			error = urlName;
		}
	};

	@Test
	public void unzipsIntoTheBookFolderAndTellsItsListeners() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The zip is named with the MD5 of the book name plus .zip.
		File zip = new File(CacheHandler.getDownLoadCacheDir(context), MD5.getStringMD5String("book-1") + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("book-1/"));
			out.putNextEntry(new ZipEntry("book-1/page.txt"));
			out.write("page one".getBytes("UTF-8"));
			// This entry's path climbs out of the book folder; the test expects no file to be
			// written for it.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write("escape".getBytes("UTF-8"));
		}
		ZipManager.getInstance().startZipTask(listener, context, "book-1");
		waitFor(() -> finished != null);
		assertEquals("book-1", finished);
		assertEquals("page one", new String(Files.readAllBytes(new File(CacheHandler.getBookDir(context), "book-1/page.txt").toPath()), "UTF-8"));
		assertFalse(new File(CacheHandler.getCacheDir(context), "outside.txt").exists());
		assertFalse(zip.exists());
		assertFalse(ZipManager.getInstance().isUnZiping("book-1"));

		ZipManager.getInstance().startZipTask(listener, context, "missing");
		waitFor(() -> error != null);
		assertEquals("missing", error);
	}
}

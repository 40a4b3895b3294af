/*
 * Renders every page of a downloaded PDF into small image files named by page index, inside a
 * thumbnail folder named after the MD5 of the PDF's URL. The call runs on the caller's thread only
 * up to opening the document; the rendering runs in an AsyncTask. Pages whose image already exists
 * are skipped, so a repeated call only fills in missing pages. The task closes the document when
 * it finishes.
 */
package com.lorrarix;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.artifex.mupdfdemo.MuPDFCore;
import com.model.Definds;
import com.util.MD5;
import com.util.Utils;

import java.io.File;

/**
 * One shared instance. Each background task keeps the document and folder of its own cropPdf
 * call.
 */
public class PdfCropHandler {
    private static PdfCropHandler mPdfCropHandler;
    /**
     * Lazily created singleton: the second null check inside the lock stops two threads that both
     * saw null from creating two instances.
     */
    public static PdfCropHandler getInstance(){
		if (null == mPdfCropHandler)
			synchronized (PdfCropHandler.class) {
				if (null == mPdfCropHandler)
					mPdfCropHandler = new PdfCropHandler();
			}
		return mPdfCropHandler;
    }
    
	private String mThumbnailDirsName = "";
	private MuPDFCore mMuPDFCore;
	private ProgressDialog mProgressDialog;

	/**
	 * 裁剪图集
	 * 
	 * @param pdfurl
	 */
	public void cropPdf(final Context con, String pdfurl) {
		if (Utils.isTextEmpty(pdfurl))
			return;
		try {
			mThumbnailDirsName = MD5.getStringMD5String(pdfurl);
		} catch (Exception e) {
		}
		// Builds the same download path that CacheHandler.deletePdf uses, MD5 of the URL plus
		// ".pdf".
		String pdfPath = CacheHandler.getDownLoadCacheDir(con)
				.getAbsolutePath()
				+ "/"
				+ mThumbnailDirsName
				+ ".pdf";
		// A document that fails to open leaves no earlier one in its place.
		mMuPDFCore = null;
		try {
			mMuPDFCore = new MuPDFCore(con, pdfPath, null);
			mMuPDFCore.genConfig(con);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No task is started when opening failed or the document has no pages.
		if (mMuPDFCore == null || mMuPDFCore.countPages() == 0)
			return;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		final MuPDFCore core = mMuPDFCore;
		final String thumbnailDirsName = mThumbnailDirsName;
		AsyncTask<Object, Object, Object> aT = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				int count = core.countPages();

				System.out.println("===9999===== " + count);

				/** 文件夹，用于生成书籍图集 */
				String dirPaths = CacheHandler.getBookThumbnailDirs(con,
						thumbnailDirsName).getAbsolutePath()
						+ "/";
				// Page i is saved as "i.jpg", so a 3-page book gives 0.jpg, 1.jpg and 2.jpg.
				for (int i = 0; i < count; i++) {
					File file = new File(dirPaths + i + ".jpg");
					if (file.exists())
						continue;

					// The two values are used as the full-size bitmap's width and height and as
					// the area drawn from the page.
					int[] pointf = Definds.getPointF(core, i);
					Bitmap bmp = null;
					Bitmap tempBmp = null;
					boolean sucess = false;
					try {
						bmp = Bitmap.createBitmap(pointf[0], pointf[1],
								Bitmap.Config.ARGB_4444);
						sucess = true;
					} catch (Exception e) {
						if (sucess) {
							bmp.recycle();
							bmp = null;
						}
					} catch (OutOfMemoryError e) {
						if (sucess) {
							bmp.recycle();
						}
						System.gc();
						// Running out of memory ends the whole loop; pages not yet written are
						// picked up by a later call since existing files are skipped.
						break;
					}
					if (bmp == null)
						continue;
					core
							.drawPage(i, bmp, pointf[0], pointf[1], 0, 0,
									pointf[0], pointf[1]);
					Matrix matrx = new Matrix();
					// Thumbnails are a fifth of the rendered size in each direction, e.g. 1000 by
					// 1400 becomes 200 by 280.
					float scale = 0.2f;
					matrx.postScale(scale, scale);
					tempBmp = Bitmap.createBitmap(bmp, 0, 0, pointf[0],
							pointf[1], matrx, false);
					Utils.saveCroppedImage(con, tempBmp, file);
					try {
						if (bmp != null) {
							bmp.recycle();
						}
						if (tempBmp != null) {
							tempBmp.recycle();
						}
					} catch (Exception e) {
					}
				}
				// The task's document is released once its pages are cut.
				core.onDestroy();
				try {
					Thread.sleep(50);
					System.gc();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}

		};
		// From API 11 plain execute() runs tasks one after another, so the thread pool lets
		// several books render at once; older versions use execute().
		if (Utils.getAndroidSDKVersion() >= 11) {
			aT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			aT.execute();
		}
	}
}

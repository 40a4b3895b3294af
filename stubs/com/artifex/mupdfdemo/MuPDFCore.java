// Stand-in for the MuPDF renderer (a native library, not rebuilt here): only the members that the
// app calls, with page counting, page sizes and page rendering handed to Apache PDFBox.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.galmevia.view.data.PDFCacheHandler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class MuPDFCore {
	/** Zoom kept across pages by AppendViewGoup. */
	public float resizeScale = 1;
	/** Size of a page on screen, set by PageView. */
	public int viewWidth = 0;
	public int viewHeight = 0;

	private final PDDocument mDocument;
	private final PDFRenderer mRenderer;
	private PDFCacheHandler mPDFCacheHandler;
	private int mCurrentPage = 0;

	/** Throws when the file can't be opened. */
	public MuPDFCore(Context context, String path, String key) throws Exception {
		mDocument = Loader.loadPDF(new File(path));
		mRenderer = new PDFRenderer(mDocument);
	}

	public int countPages() {
		return mDocument.getNumberOfPages();
	}

	/** The page's size in points; throws past the last page. */
	public PointF getPageSize(int page) {
		PDRectangle box = mDocument.getPage(page).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	public int getWidth() {
		return (int) getPageSize(mCurrentPage).x;
	}

	public int getHeight() {
		return (int) getPageSize(mCurrentPage).y;
	}

	/**
	 * Renders the page scaled to pageW x pageH and copies the patch at (patchX, patchY) of size
	 * patchW x patchH into bm.
	 */
	public synchronized void drawPage(int page, Bitmap bm, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		if (bm == null || pageW <= 0 || pageH <= 0 || patchW <= 0 || patchH <= 0) {
			return;
		}
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		// PDFBox clears the page with the background colour before drawing it.
		graphics.setBackground(java.awt.Color.WHITE);
		graphics.translate(-patchX, -patchY);
		graphics.scale(pageW / size.x, pageH / size.y);
		try {
			mRenderer.renderPageToGraphics(page, graphics);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			graphics.dispose();
		}
		int w = Math.min(patchW, bm.getWidth());
		int h = Math.min(patchH, bm.getHeight());
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	public void genConfig(Context context) {
		mPDFCacheHandler = new PDFCacheHandler(context, this);
	}

	public PDFCacheHandler getPDFCacheHandler() {
		return mPDFCacheHandler;
	}

	/** The constructor has already opened the document, or thrown where a password was needed. */
	public boolean needsPassword() {
		return false;
	}

	public boolean authenticatePassword(String password) {
		return true;
	}

	public void onDestroy() {
		try {
			mDocument.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Page tags are 1-based page numbers as strings. */
	public void chagePageNum(String pageTag) {
		mCurrentPage = getPage(pageTag);
	}

	public int getPage(String pageTag) {
		return Integer.parseInt(pageTag) - 1;
	}

	public String getFirstPageNum(int index) {
		return String.valueOf(index + 1);
	}

	public int transPage(int index) {
		return index + 1;
	}
}

package com.obtevo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import com.dorlarex.ireader.R;
import com.util.Utils;

/**
 * Draws a shelf strip under every row before the items, so the items appear on top of it.
 */
public class BookrackGridView extends GridView {
	private Bitmap background;
	private int rowBgHeight;
	private int columnNum = 3;

	public BookrackGridView(Context context) {
		this(context, null);
	}

	public BookrackGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		background = BitmapFactory.decodeResource(res, R.drawable.third_fb);

		rowBgHeight = Utils.dipToPixels(context, 60);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// 没有条目时无需绘制书架背景
		if (getChildCount() == 0) {
			super.dispatchDraw(canvas);
			return;
		}
		int rHeight = getChildAt(0).getHeight();
		int width = getWidth();
		// Assumes three columns, e.g. 7 children give ceil(7 / 3) = 3 rows. This must match the
		// grid's real column count.
		int rowNum = (int) Math.ceil((double)getChildCount() / columnNum);
		
		Rect src = new Rect(0, 0, background.getWidth(), background.getHeight());
		// Each strip is centred on a row's bottom edge, counted from the first row's top as
		// scrolled. With 200px rows from 0 and a 120px strip, the first strip spans 140 to 260.
		int bgY = getChildAt(0).getTop() + rHeight - (rowBgHeight / 2);
		for (int i = 0; i < rowNum; i++) {
			Rect dst = new Rect(0, bgY, width, bgY + rowBgHeight);
			canvas.drawBitmap(background, src, dst, null);
			bgY += rHeight;
		}
		super.dispatchDraw(canvas);
	}
	
	
}

/*
 * Static helpers on top of TvUtils: the current year as text, the height of a shelf cover,
 * removing a JSONArray item in place, and saving a bitmap as JPEG.
 */
package com.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.caltevex.TvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONArray;

public class Utils extends TvUtils {

	public static String getCurrentYear() {
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	}

	/**
	 * 书架上单本书封面的高度：一行三本，每本左右各留10dp，高宽比1.35
	 */
	public static int getCataBookItemHeight(Context context) {
		// Example: a 1080px-wide screen where 20dp is 60px gives 360 - 60 = 300px width and 405px
		// height.
		int width = context.getResources().getDisplayMetrics().widthPixels / 3 - dipToPixels(context, 20);
		return (int) (width * 1.35);
	}

	/**
	 * 在原数组上删除index项
	 */
	public static void removeIndex(JSONArray array, int index) {
		// Later items shift down one index.
		array.remove(index);
	}

	/**
	 * 保存裁剪的缩略图(JPEG)
	 */
	public static void saveCroppedImage(Context context, Bitmap bitmap, File file) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 90; any failure is only printed, and the caller gets no sign of it.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

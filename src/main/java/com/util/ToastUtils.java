/*
 * Shows messages through one shared Toast made from the application context and reused, so each
 * new message replaces the shown text.
 */
package com.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	private static Toast toast;

	public static void showToast(Context context, Object msg) {
		if (toast == null)
			toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
		if (msg instanceof String) {
			toast.setText((String) msg);
		} else if (msg instanceof Integer) {
			// An Integer is used as a string resource id; other types keep the previous text.
			toast.setText((Integer) msg);
		}
		toast.show();
	}
}

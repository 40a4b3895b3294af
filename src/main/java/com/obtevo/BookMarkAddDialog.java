/*
 * Builds and runs a bookmark dialog. The constructor inflates the layout into a full-width Dialog
 * and wires the close button, the save button and a live character counter. setData stamps the
 * current time and a reading percentage and fills the fields, and show displays the dialog. Save
 * passes the date, percentage and remark to the registered OnSaveListener and closes the dialog.
 * setData must run before a save, because the date and percentage are set only there; without it
 * the listener receives null for both.
 */
package com.obtevo;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlarex.ireader.R;
import com.util.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookMarkAddDialog {
	private ViewGroup mGroupView;
	private Dialog mDialog;

	public BookMarkAddDialog(Context context) {
		initView(context);
	}

	private OnSaveListener mOnSaveListener;

	public void setOnSaveListener(OnSaveListener onSaveListener) {
		mOnSaveListener = onSaveListener;
	}

	private void initView(final Context context) {
		mGroupView = (ViewGroup) View.inflate(context,
				R.layout.dialog_bookmark_add, null);
		mDialog = new Dialog(context, R.style.custom_dialog);
		mDialog.setContentView(mGroupView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = mDialog.getWindow();
		// The width is set to MATCH_PARENT on the window attributes and applied through
		// onWindowAttributesChanged, so the dialog spans the screen width and its height follows
		// its content.
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mDialog.onWindowAttributesChanged(wl);
		// Only the v_x button or a successful save closes the dialog, since outside touches are
		// ignored.
		mDialog.setCanceledOnTouchOutside(false);

		mGroupView.findViewById(R.id.v_x).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel();
					}
				});
		mGroupView.findViewById(R.id.btn_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mGroupView == null) {
							return;
						}
						EditText editText = (EditText) mGroupView
								.findViewById(R.id.edt_remark);
						String remark = editText.getText().toString();
						// An empty remark leaves the dialog open and calls no listener, so nothing
						// is saved.
						if (Utils.isTextEmpty(remark)) {
							return;
						}
						if (mOnSaveListener != null) {
							mOnSaveListener.save(mDate, mPercen, remark);
						}

						cancel();
					}
				});

		EditText editText = (EditText) mGroupView
				.findViewById(R.id.edt_remark);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				TextView textView = (TextView) mGroupView
						.findViewById(R.id.tv_count);
				// The counter shows the current length over 100, e.g. 12 characters give "12/100";
				// this code does not enforce the limit.
				textView.setText(s.length() + "/100");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private String mPercen;
	private String mDate;
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	public void setData(String markName, int position, int count) {
		if (mGroupView == null) {
			return;
		}
		mDate = mFormat.format(new Date());
		DecimalFormat df = new DecimalFormat("0.#");
		// Position is zero-based, so position 4 of 10 gives (5/10)*100 = 50 and "50%", and
		// position 0 of 3 gives 33.333… and "33.3%" under the one-decimal pattern.
		mPercen = df.format(((position + 1) / (double) count) * 100) + "%";
		EditText editText = (EditText) mGroupView.findViewById(R.id.edt_remark);
		editText.setText(markName);
		TextView textView = (TextView) mGroupView.findViewById(R.id.tv_date);
		textView.setText(mDate);
		textView = (TextView) mGroupView.findViewById(R.id.tv_percen);
		textView.setText(mPercen);
	}

	public void show() {
		// An already open dialog is cancelled first, so the isShowing check always passes and the
		// dialog is reshown.
		cancel();
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void cancel() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}

	public interface OnSaveListener {
		public void save(String date, String percen, String remark);
	}
}

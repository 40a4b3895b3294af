/*
 * Lists a book's catalog entries by their "title" values from a JSONArray. A tap opens
 * BookShowActivity with the book URL, that entry's "page", and a view URI for the cached PDF.
 * setBookUrl must be called before a tap, and setData installs a new adapter over the given array
 * each time.
 */
package com.obtevo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlarex.ireader.BookShowActivity;
import com.lorrarix.CacheHandler;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 详情页目录列表：显示各条目标题，点击从该条目的页码开始阅读
 */
public class BookDetailsListView extends ListView {
	private String mBookUrl;
	private JSONArray mCatalogData;

	public BookDetailsListView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A failure here, such as the MD5 step throwing or a position with no JSON object,
				// is only printed and starts no activity.
				try {
					// Same file-name rule as the other openers: the MD5 of bookUrl plus ".pdf".
					Uri uri = Uri.parse(CacheHandler.getDownLoadCacheDir(context).getAbsolutePath()
							+ "/" + MD5.getStringMD5String(mBookUrl) + ".pdf");
					// The reader gets the book URL as an extra and the local PDF path as data,
					// alongside the ACTION_VIEW action set below.
					Intent intent = new Intent(context, BookShowActivity.class);
					intent.putExtra("bookUrl", mBookUrl);
					// 1-based, BookShowActivity converts it.
					intent.putExtra("page", mCatalogData.optJSONObject(position).optInt("page"));
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setBookUrl(String bookUrl) {
		mBookUrl = bookUrl;
	}

	public void setData(JSONArray catalogData) {
		mCatalogData = catalogData;
		// The adapter reads mCatalogData on each call, so it shows whatever array the last setData
		// stored.
		setAdapter(new ContentAdapter() {
			@Override
			public int getCount() {
				return mCatalogData.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A TextView is built only when no recycled view comes in. It gets 12dp padding on
				// every side and dark text.
				if (convertView == null) {
					convertView = new TextView(getContext());
					int padding = Utils.dipToPixels(getContext(), 12);
					convertView.setPadding(padding, padding, padding, padding);
					((TextView) convertView).setTextColor(Color.parseColor("#2d2d2d"));
				}
				((TextView) convertView).setText(mCatalogData.optJSONObject(position).optString("title"));
				return convertView;
			}
		});
	}
}

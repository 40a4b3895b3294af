/*
 * Base for list adapters: getItem always returns null and the item id is the position, so
 * subclasses only supply getCount and getView.
 */
package com.util;

import android.widget.BaseAdapter;

/**
 * 列表适配器基类，子类只需实现getCount与getView
 */
public abstract class ContentAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

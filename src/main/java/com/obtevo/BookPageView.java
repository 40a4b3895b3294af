/*
 * Shows a shelf of six book slots, three per row, from a JSON array, with pull-to-refresh that
 * reloads the home data. Each slot's look comes from two checks: whether a PDF named by the MD5 of
 * its bookUrl is cached, and whether Loader is downloading that url. Two maps keyed by bookUrl,
 * one for progress rings and one for slot views, route download callbacks back to the visible
 * slot. Entries are added when a download starts or a cached book is bound, and removed when a
 * download finishes, fails or is stopped. A long-press marks one slot for deletion through
 * mDeleteUrl, and mIsLongClick swallows the click that follows it.
 */
package com.obtevo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlarex.ireader.BookDetailsActivity;
import com.dorlarex.ireader.R;
import com.lorrarix.CacheHandler;
import com.model.EventEntity;
import com.model.EventType;
import com.model.ImageLoaderConfigs;
import com.model.Loader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.caltevex.DataLoader;
import com.caltevex.ParamsManager;
import com.caltevex.TaskType;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.ToastUtils;
import com.util.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class BookPageView extends BookPageBaseView {
	private Context mContext;
	private String mYear;
	private SwipeRefreshLayout mSwipeLayout;
	private ListView mListView;
	private ContentAdapter mAdapter;
	private JSONArray mBookList;
	/**
	 * With three books per row and six slots, getCount returns 6 / 3 = 2 rows.
	 */
	private static final int RowCount = 3;
	private static final int DefaultLength = 6;
	private HashMap<String, CircleProgressBar> mUrlProgressBarMap;
	private HashMap<String, View> mUrlBookGroupView;
	/**
	 * Set by a long-press so that OnMaskClick ignores the click Android delivers after a
	 * long-click listener returns false.
	 */
	private boolean mIsLongClick = false;

	public BookPageView(Context context) {
		super(context);
		initView(context);
	}

	public BookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public void setYear(String year) {
		this.mYear = year;
	}

	/**
	 * Leaving delete mode first hides the x on the marked slot, which is looked up in the view map
	 * by its url, before the list is swapped and the rows rebound.
	 */
	public void setData(JSONArray bookLsit) {
		mIsLongClick = false;
		if (!Utils.isTextEmpty(mDeleteUrl)) {
			getUrlBookGroupView().get(mDeleteUrl).findViewById(R.id.v_x)
					.setVisibility(View.GONE);
			mDeleteUrl = null;
		}
		this.mBookList = bookLsit;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private HashMap<String, CircleProgressBar> getUrlProgressBarMap() {
		if (mUrlProgressBarMap == null) {
			mUrlProgressBarMap = new HashMap<String, CircleProgressBar>();
		}
		return mUrlProgressBarMap;
	}

	private HashMap<String, View> getUrlBookGroupView() {
		if (mUrlBookGroupView == null) {
			mUrlBookGroupView = new HashMap<String, View>();
		}
		return mUrlBookGroupView;
	}

	private void initView(final Context context) {
		mContext = context;
		ViewGroup group = (ViewGroup) ViewGroup.inflate(context,
				R.layout.view_bookpage, null);
		this.addView(group, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mSwipeLayout = (SwipeRefreshLayout) group.findViewById(R.id.swipe_ly);
		swipeRefresh();

		mListView = (ListView) group.findViewById(R.id.lv_bookpage);
		mListView.setAdapter(mAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				// The count stays at 2 rows whatever the list length; slots without a book are
				// blanked by bookNull.
				return DefaultLength / RowCount;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = ViewGroup.inflate(context,
							R.layout.item_bookrack, null);
					// Row height is the catalogue item height plus 12dp converted to pixels.
					convertView
							.setLayoutParams(new AbsListView.LayoutParams(
									AbsListView.LayoutParams.MATCH_PARENT,
									Utils.getCataBookItemHeight(mContext)
											+ Utils.dipToPixels(mContext, 12.0F)));
				}
				setViewStates(position, convertView);
				return convertView;
			}
		});
	}

	private void setViewStates(int position, View convertView) {
		// Row 1, for example, binds books 3, 4 and 5 to group_book1 through group_book3.
		int index = position * RowCount;
		int index2 = position * RowCount + 1;
		int index3 = position * RowCount + 2;

		// The checks against DefaultLength keep the last row from reaching past slot 5.
		if (index < DefaultLength) {
			setBookData(index, convertView.findViewById(R.id.group_book1));
			setBookClick(index, convertView.findViewById(R.id.group_book1));
		}
		if (index2 < DefaultLength) {
			setBookData(index2, convertView.findViewById(R.id.group_book2));
			setBookClick(index2, convertView.findViewById(R.id.group_book2));
		}
		if (index3 < DefaultLength) {
			setBookData(index3, convertView.findViewById(R.id.group_book3));
			setBookClick(index3, convertView.findViewById(R.id.group_book3));
		}
	}

	/**
	 * Hides every part of the slot, used when the list is missing or has no entry at this index.
	 */
	private void bookNull(View bookGroupView) {
		bookGroupView.findViewById(R.id.v_masklayer).setVisibility(View.GONE);
		bookGroupView.findViewById(R.id.v_x).setVisibility(View.GONE);

		bookGroupView.findViewById(R.id.v_cover).setVisibility(View.GONE);
		bookGroupView.findViewById(R.id.v_download).setVisibility(View.GONE);
		bookGroupView.findViewById(R.id.group_progress)
				.setVisibility(View.GONE);

		bookGroupView.findViewById(R.id.v_bg).setVisibility(View.GONE);
		bookGroupView.findViewById(R.id.imagess).setVisibility(View.GONE);
	}

	private void setBookData(int index, View bookGroupView) {
		if (mBookList == null || mBookList.length() == 0) {
			bookNull(bookGroupView);
			return;
		}
		JSONObject obj = mBookList.optJSONObject(index);
		if (obj == null) {
			bookNull(bookGroupView);
			return;
		}

		bookGroupView.findViewById(R.id.imagess).setVisibility(View.VISIBLE);
		bookGroupView.findViewById(R.id.v_bg).setVisibility(View.GONE);
		ImageLoader.getInstance().displayImage(obj.optString("imgUrl"),
				(ImageView) bookGroupView.findViewById(R.id.image),
				ImageLoaderConfigs.displayImageOptions);

		String pdfName = "";
		try {
			// The cached file name is the MD5 of bookUrl followed by ".pdf"; if hashing throws,
			// the exception is printed and the default name is used.
			pdfName = MD5.getStringMD5String(obj.optString("bookUrl"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// A cached book shows the clickable mask and no download button, and is registered in the
		// view map so a long-press can find its x mark.
		if (CacheHandler.isDownLoaded(mContext, pdfName + ".pdf")) {
			bookGroupView.findViewById(R.id.v_masklayer).setVisibility(
					View.VISIBLE);
			bookGroupView.findViewById(R.id.v_download).setVisibility(
					View.GONE);
			bookGroupView.findViewById(R.id.v_cover).setVisibility(View.GONE);
			getUrlBookGroupView().put(obj.optString("bookUrl"), bookGroupView);
		} else {
			bookGroupView.findViewById(R.id.v_masklayer).setVisibility(
					View.GONE);
			bookGroupView.findViewById(R.id.v_download).setVisibility(
					View.VISIBLE);
			bookGroupView.findViewById(R.id.v_cover).setVisibility(
					View.VISIBLE);
		}

		// Books not being downloaded keep the state set above; a running download switches the
		// slot to the progress ring.
		if (!Loader.getInstance().isLoading(mContext, obj.optString("bookUrl"))) {
			return;
		}

		bookGroupView.findViewById(R.id.v_masklayer).setVisibility(View.GONE);
		bookGroupView.findViewById(R.id.v_download).setVisibility(View.GONE);
		bookGroupView.findViewById(R.id.v_cover).setVisibility(View.VISIBLE);
		bookGroupView.findViewById(R.id.group_progress).setVisibility(
				View.VISIBLE);
		getUrlProgressBarMap().put(obj.optString("bookUrl"),
				(CircleProgressBar) bookGroupView.findViewById(R.id.view_circleprogressbar));
		getUrlBookGroupView().put(obj.optString("bookUrl"), bookGroupView);
		// startDownLoad is called again with this view as the listener, so progress for a download
		// already running reaches this newly bound slot and ring.
		Loader.getInstance().startDownLoad(this, mContext,
				obj.optString("bookUrl"));
	}

	private void setBookClick(int index, View bookGroupView) {

		if (mBookList == null || mBookList.length() == 0) {
			return;
		}
		JSONObject obj = mBookList.optJSONObject(index);
		if (obj == null) {
			return;
		}

		// Listeners are rebuilt on every bind with the current JSON object, so a recycled row
		// never acts on the book it showed before.
		bookGroupView.findViewById(R.id.v_masklayer).setOnClickListener(
				new OnMaskClick(obj));

		bookGroupView.findViewById(R.id.v_masklayer).setOnLongClickListener(
				new OnMaskLongClick(obj));

		bookGroupView.findViewById(R.id.v_x).setOnClickListener(
				new OnDeleteClick(obj));

		bookGroupView.findViewById(R.id.v_download).setOnClickListener(
				new OnDownLoadClick(obj, bookGroupView));

		bookGroupView
				.findViewById(R.id.view_circleprogressbar)
				.setOnClickListener(
						new OnStopDownLoadClick(obj, bookGroupView));
	}

	public class OnStopDownLoadClick implements OnClickListener {
		JSONObject mObj;
		View mBookGroupView;

		public OnStopDownLoadClick(JSONObject obj, View bookGroupView) {
			this.mObj = obj;
			this.mBookGroupView = bookGroupView;
		}

		@Override
		public void onClick(View v) {
			// closeLoader runs on the thread pool, and onPostExecute runs on the main thread,
			// where it restores the download button and unregisters the url so later progress
			// messages are dropped by the handler.
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					Loader.getInstance().closeLoader(mObj.optString("bookUrl"));
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					mBookGroupView.findViewById(R.id.v_download).setVisibility(
							View.VISIBLE);
					mBookGroupView.findViewById(R.id.group_progress)
							.setVisibility(View.GONE);

					if (getUrlProgressBarMap()
							.containsKey(mObj.optString("bookUrl"))) {
						getUrlProgressBarMap().remove(
								mObj.optString("bookUrl"));
					}

					if (getUrlBookGroupView().containsKey(
							mObj.optString("bookUrl"))) {
						getUrlBookGroupView().remove(mObj.optString("bookUrl"));
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}

	/**
	 * bookUrl of the slot whose x mark is showing, or null when no slot is marked.
	 */
	private String mDeleteUrl;

	public class OnDeleteClick implements OnClickListener {
		JSONObject mObj;

		public OnDeleteClick(JSONObject obj) {
			this.mObj = obj;
		}

		@Override
		public void onClick(View v) {
			// After the PDF is deleted, the mark is cleared and the rows are rebound, which
			// re-runs the cache check for this slot.
			CacheHandler.deletePdf(mContext, mObj.optString("bookUrl"));
			mIsLongClick = false;
			if (!Utils.isTextEmpty(mDeleteUrl)) {
				getUrlBookGroupView().get(mDeleteUrl)
						.findViewById(R.id.v_x)
						.setVisibility(View.GONE);
				mDeleteUrl = null;
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	public class OnMaskLongClick implements OnLongClickListener {
		JSONObject mObj;

		public OnMaskLongClick(JSONObject obj) {
			this.mObj = obj;
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning false lets the normal click fire as well, so this flag tells OnMaskClick
			// to skip that one click.
			mIsLongClick = true;
			if (!Utils.isTextEmpty(mDeleteUrl)) {
				getUrlBookGroupView().get(mDeleteUrl)
						.findViewById(R.id.v_x)
						.setVisibility(View.GONE);
				mDeleteUrl = null;
			}
			mDeleteUrl = mObj.optString("bookUrl");
			// Only one slot is marked at a time: the previous x is hidden and this slot's x is
			// shown.
			getUrlBookGroupView().get(mDeleteUrl).findViewById(R.id.v_x)
					.setVisibility(View.VISIBLE);
			return false;
		}
	}

	public class OnMaskClick implements OnClickListener {
		JSONObject mObj;

		public OnMaskClick(JSONObject obj) {
			this.mObj = obj;
		}

		@Override
		public void onClick(View v) {
			// A tap after a long-press only clears the flag, and a tap while a slot is marked only
			// hides its x; any other tap opens BookDetailsActivity with the book's id, imgUrl and
			// bookUrl.
			if (mIsLongClick) {
				mIsLongClick = false;
				return;
			}
			if (!Utils.isTextEmpty(mDeleteUrl)) {
				getUrlBookGroupView().get(mDeleteUrl)
						.findViewById(R.id.v_x)
						.setVisibility(View.GONE);
				mDeleteUrl = null;
				return;
			}
			Intent intent = new Intent(mContext, BookDetailsActivity.class);
			intent.putExtra("id", mObj.optString("id"));
			intent.putExtra("imgUrl", mObj.optString("imgUrl"));
			intent.putExtra("bookUrl", mObj.optString("bookUrl"));
			mContext.startActivity(intent);
		}

	}

	public class OnDownLoadClick implements OnClickListener {
		JSONObject mObj;
		View mBookGroupView;

		public OnDownLoadClick(JSONObject obj, View bookGroupView) {
			this.mObj = obj;
			this.mBookGroupView = bookGroupView;
		}

		@Override
		public void onClick(View v) {
			// Without a network connection a toast is shown and the slot keeps its download
			// button.
			if (!Utils.isInternetAvaiable(mContext)) {
				Toast.makeText(mContext, R.string.internet_avaiable_false,
						Toast.LENGTH_SHORT).show();
				return;
			}
			mBookGroupView.findViewById(R.id.v_download).setVisibility(
					View.GONE);
			mBookGroupView.findViewById(R.id.group_progress).setVisibility(
					View.VISIBLE);
			// Both maps are filled before the download starts, so the first progress message
			// already finds its ring and a finish or error finds its slot.
			getUrlProgressBarMap().put(mObj.optString("bookUrl"),
					(CircleProgressBar) mBookGroupView.findViewById(R.id.view_circleprogressbar));
			getUrlBookGroupView().put(mObj.optString("bookUrl"),
					mBookGroupView);
			Loader.getInstance().startDownLoad(BookPageView.this, mContext,
					mObj.optString("bookUrl"));
		}

	}

	public void swipeRefresh() {
		// A pull starts the home task with this view as listener; taskFinished stops the spinner
		// and replaces the list.
		mSwipeLayout.setColorSchemeColors(Color.BLUE, Color.GREEN,
				Color.parseColor("#FF7F00"));
		// 下拉刷新
		mSwipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						DataLoader
								.getInstance()
								.startTaskForResult(
										TaskType.TaskOrMethod_Home,
										ParamsManager.getInstance()
												.getHomeParams(),
										BookPageView.this);
					}
				});
	}

	@SuppressLint("HandlerLeak")
	Handler mHandlerPercent = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Object[] objs = (Object[]) msg.obj;
			// A message for a ring no longer registered (stopped or finished) is dropped.
			if (objs == null || objs.length != 3
					|| !getUrlProgressBarMap().containsKey(objs[0])) {
				return;
			}

			getUrlProgressBarMap().get(objs[0])
					.setMaxProgress((Integer) objs[1]);
			getUrlProgressBarMap().get(objs[0])
					.setProgress((Integer) objs[2]);
		}
	};
	private Object[] mLoadingObjs;

	@Override
	public void taskLoadStarted(String url) {
	}

	@Override
	public void taskLoading(String url, int downLoaded, int allSize, long speed,
			String progress) {
		// Each message gets its own array, so queued messages keep their own values.
		mLoadingObjs = new Object[3];
		// Same order as the handler reads: url, then allSize as max, then downLoaded.
		mLoadingObjs[0] = url;
		mLoadingObjs[1] = allSize;
		mLoadingObjs[2] = downLoaded;

		Message msg = new Message();
		msg.obj = mLoadingObjs;
		mHandlerPercent.sendMessage(msg);
	}

	@Override
	public void taskLoadFinished(String url, Object result) {
		// On finish the slot returns to its idle look and both map entries are removed; the rebind
		// then re-runs the cache check, so a saved PDF shows as downloaded.
		getUrlBookGroupView().get(url).findViewById(R.id.v_download)
				.setVisibility(View.VISIBLE);
		getUrlBookGroupView().get(url).findViewById(R.id.group_progress)
				.setVisibility(View.GONE);
		if (getUrlProgressBarMap().containsKey(url)) {
			getUrlProgressBarMap().remove(url);
		}

		if (getUrlBookGroupView().containsKey(url)) {
			getUrlBookGroupView().remove(url);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void taskLoadCanceled(String url) {
	}

	@Override
	public void taskLoadError(String url, String msg) {
		ToastUtils.showToast(mContext, msg);
		// The slot lookup is inside the try because a url with no registered slot returns null
		// from the map.
		try {
			getUrlBookGroupView().get(url).findViewById(R.id.v_download)
					.setVisibility(View.VISIBLE);
			getUrlBookGroupView().get(url).findViewById(R.id.group_progress)
					.setVisibility(View.GONE);
			if (getUrlProgressBarMap().containsKey(url)) {
				getUrlProgressBarMap().remove(url);
			}

			if (getUrlBookGroupView().containsKey(url)) {
				getUrlBookGroupView().remove(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isError) {

		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
		}

		// Results are handled in order: null is ignored, an Error is shown as a toast, and only a
		// JSONObject replaces the list.
		if (result == null) {
			return;
		}

		if (result instanceof Error) {
			ToastUtils.showToast(mContext, ((Error) result).getMessage());
			return;
		}

		if (!(result instanceof JSONObject)) {
			return;
		}

		JSONObject jsonObject = (JSONObject) result;
		JSONObject data = jsonObject.optJSONObject("data");
		// The whole data object goes out on EventBus even when it is null; this view then keeps
		// only its own array.
		EventBus.getDefault().post(
				new EventEntity(EventType.EventType_BookList, data));
		if (data != null) {
			// The array is read under the key given to setYear; a missing key yields null, and
			// every slot renders empty.
			mBookList = data.optJSONArray(mYear);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void zipFinished(String url, Object result) {
		super.zipFinished(url, result);

		// The zip callbacks only show a toast on finish and otherwise defer to the empty base
		// methods.
		Toast.makeText(mContext, "===zipFinished=====", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void zipCanceled(String url) {
		super.zipCanceled(url);

	}

	@Override
	public void zipError(String url, String msg) {
		super.zipError(url, msg);

	}

}

/*
 * Shows a grid of page thumbnails for one book and lets the user jump to a page. Images are read
 * from a cache directory keyed by the MD5 of the "bookUrl" intent extra, one file "<position>.jpg"
 * per cell. The cell count comes from the "count" extra and the row height from the "scale" extra.
 * Tapping a cell posts an EventType_ChangePage event with that position on the default EventBus
 * and closes the screen, and each finished task redraws the grid so newly cached images show up.
 */
package com.dorlarex.ireader;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorrarix.CacheHandler;
import com.model.EventEntity;
import com.model.EventType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.caltevex.TaskType;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * 目录列表页面
 */
public class CataListActivity extends BaseActivity {
	private GridView mGridView;
	private ContentAdapter mAdapter;
	// 文章片段图片缓存目录
	private String mPath;
	// 刷新布局
	private SwipeRefreshLayout mSwipeLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalist);

		// 初始化顶部导航条
		getBackView().setVisibility(View.VISIBLE);
		getHomeView().setVisibility(View.VISIBLE);
		getNavibar().setBackgroundColor(Color.parseColor("#b0999999"));

		try{
			// The trailing slash lets getView append "<position>.jpg" directly to this path.
			mPath = CacheHandler.getBookThumbnailDirs(this, MD5.getStringMD5String(getIntent().getStringExtra("bookUrl"))).getAbsolutePath() + "/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		initList();
	}

	public void swipeRefresh(){
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly);
		mSwipeLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.parseColor("#FF7F00"));
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}});
	}

	private void loadData(){
		// No data is reloaded here; the refresh spinner is just hidden after 1200 ms (3 * 400).
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mSwipeLayout.setRefreshing(false);
			}
		}, 3 * 400);
	}

	private void initList(){
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setAdapter(mAdapter = new ContentAdapter(){
			private boolean scrollState = false;

			public void setScrollState(boolean state){
				scrollState = state;
			}

			@Override
			public int getCount() {
				// Read from the intent on every call; without the "count" extra the grid has no
				// cells.
				return getIntent().getIntExtra("count", 0);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = ViewGroup.inflate(CataListActivity.this, R.layout.item_catalist, null);
					// -1 is MATCH_PARENT width; the height is set only when a cell is first
					// inflated, and recycled cells keep it.
					convertView.setLayoutParams(new AbsListView.LayoutParams(-1, getHeight()));
				}

				try{
					// Cell n shows file n.jpg from mPath; exceptions thrown while starting the
					// load are ignored.
					ImageLoader.getInstance().displayImage("file://" + mPath + position + ".jpg", (ImageView) convertView.findViewById(R.id.image));
				} catch (Exception e) {}

				return convertView;
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selected index travels in the event, and finish() closes the grid right
				// after posting.
				EventBus.getDefault().post(new EventEntity(EventType.EventType_ChangePage, position));
				finish();
			}});
	}

	private int getHeight(){
		// A scale below 1, including the default 0 when the extra is missing, uses the shared item
		// height and avoids dividing by zero; otherwise 1080 px width and scale 1.5 give 1080/3 =
		// 360, then 360/1.5 = 240 px.
		return getIntent().getFloatExtra("scale", 0) < 1 ? Utils.getCataBookItemHeight(this) : (int) (getResources().getDisplayMetrics().widthPixels / 3 / getIntent().getFloatExtra("scale", 0));
	}

	@Override
	public void taskFinished(TaskType task, Object result, boolean isError) {
		super.taskFinished(task, result, isError);
		if(mAdapter != null){
			// Null before initList has run, so an early task result is skipped.
			mAdapter.notifyDataSetChanged();
		}
	}
}

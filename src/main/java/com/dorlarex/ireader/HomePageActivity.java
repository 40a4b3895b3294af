/*
 * Home screen showing one bookshelf page per year, with a horizontal year picker and a ViewPager
 * kept in step with each other. Years come from the "years" version parameter split on commas, and
 * each year gets a picker item and a BookPageView. onCreate builds these, shows a progress dialog
 * and starts the home task. Book data arrives either as the task result's "data" object or as an
 * EventType_BookList event, and is kept in mBookObj as arrays keyed by year. Only the current page
 * is filled when data arrives; other pages are filled as they are selected.
 */
package com.dorlarex.ireader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtevo.BookPageView;
import com.obtevo.CenterShowHorizontalScrollView;
import com.model.EventEntity;
import com.model.VersionManager;
import com.caltevex.DataLoader;
import com.caltevex.ParamsManager;
import com.caltevex.TaskType;
import com.util.ToastUtils;
import com.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class HomePageActivity extends BaseActivity {
	// 年份数组
	private String[] mYearList;
	// 自定义横向滚动控件
	private CenterShowHorizontalScrollView mYearView;
	// 自定义横向滑动控件布局
	private RelativeLayout mYearViewGroup;
	// 刷新布局
	private SwipeRefreshLayout mSwipeLayout;
	// viewpager列表
	private ArrayList<BookPageView> mBookPageViewList;
	// viewpager
	private ViewPager mViewPager;
	// 书籍数据
	private JSONObject mBookObj;
	// 当前page位置
	private int mCurrentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage);

		findViewById(R.id.group_imagetitle).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tv_copyright)).setMovementMethod(ScrollingMovementMethod.getInstance());

		initYearPickerView();
		showDialogCustom();
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_Home, ParamsManager.getInstance().getHomeParams(), this);
	}

	// 设置横向滚动控件布局width
	// 如果存在空余宽度：空余宽度不小于屏幕一半时取屏幕宽度的一半，否则取内容宽度减去50dp
	// 如果不存在空余宽度，则保持原有布局
	private void setYearViewGroupWidth(){
		if(null == mYearList || mYearList.length == 0) return;
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		// Three years at 45 dp = 90 px each give 3*90 + 2*90 + 100 = 550 px; on a 1080 px screen
		// the spare 530 px is under half (540), so the width becomes 550 - 100 = 450 px.
		int contentWidth = mYearList.length*Utils.dipToPixels(this, 45)+Utils.dipToPixels(this, 45)*2+Utils.dipToPixels(this, 50);
		if(mScreenWidth > contentWidth){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.group_year)).getLayoutParams();
			int outWidth = mScreenWidth - contentWidth;
			if(outWidth >= mScreenWidth/2){
				lp.width = mScreenWidth/2;
			}else{
				lp.width = contentWidth - Utils.dipToPixels(this, 50);;
			}
			findViewById(R.id.group_year).setLayoutParams(lp);
		}
	}

	private void initYearPickerView(){
		// 从版本管理类中获取年份列表
		String versonParams = VersionManager.getInstance().getVersonParams(this, "years");
		try {
			// A null parameter makes split throw; the catch leaves mYearList null so the next
			// check returns.
			mYearList = versonParams.split(",");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no years, initBookrack never runs and mViewPager stays null, which is why the
		// listeners null-check it.
		if(null == mYearList || mYearList.length == 0) return;
		setYearViewGroupWidth();

		mYearView = (CenterShowHorizontalScrollView)findViewById(R.id.yearpicker);
		// 设置item宽度
		mYearView.setItemWidth(this, 45);
		// 设置选取项的颜色和其他项的颜色
        mYearView.setSelectColor(Color.parseColor("#2d2d2d"), Color.parseColor("#8e8e8e"));
        mYearView.setOnSelectListener(new CenterShowHorizontalScrollView.OnSelectListener(){
			@Override
			public void onSelect(int position) {
				// Moving only when positions differ stops the picker and pager from re-triggering
				// each other endlessly.
				if(null != mViewPager && mViewPager.getCurrentItem() != position){
					mViewPager.setCurrentItem(position, false);
				}
			}
        });

		String currentYear = Utils.getCurrentYear();
		mBookPageViewList = new ArrayList<BookPageView>();
        for(int i=0; i< mYearList.length; i++){
        	// 实例化item
        	FrameLayout titleItem = (FrameLayout) View.inflate(this, R.layout.item_year, null);
        	// 将item添加到横向滚动控件
            mYearView.addItemView(titleItem, i);
            titleItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mYearView.onClicked(v);
				}
			});
            ((TextView) titleItem.findViewById(R.id.tv_year)).setText(mYearList[i]);
            // This is a substring test; the last listed year contained in the current-year string
            // wins, otherwise position 0 stays.
            if(currentYear.contains(mYearList[i])){
            	mCurrentPosition = i;
            }

            BookPageView bookPageView = new BookPageView(this);
            bookPageView.setYear(mYearList[i]);
            mBookPageViewList.add(bookPageView);

        }

        // Must follow the loop, because the adapter's count and pages come from mBookPageViewList.
        initBookrack();

        // The starting year is selected 500 ms later on the main thread; jumping without animation
        // fires onPageSelected, which fills that page if data has already arrived.
        new Handler().postDelayed(new Runnable() {
			public void run() {
				mYearView.selectIndex(mCurrentPosition);
				if(null != mViewPager){
					mViewPager.setCurrentItem(mCurrentPosition, false);
				}
			}
		}, 500);
	}

	/**
	 * 下拉刷新
	 */
	public void swipeRefresh(){
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly);
		mSwipeLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.parseColor("#FF7F00"));
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}});
	}

	/**
	 * 下拉刷新数据
	 */
	private void loadData(){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mSwipeLayout.setRefreshing(false);
			}
		}, 3 * 400);
	}

	public class VPAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return mBookPageViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each prebuilt view is both the page and its key object, which isViewFromObject
			// confirms by identity.
			container.addView(mBookPageViewList.get(position));
			return mBookPageViewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mBookPageViewList.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	// 书架初始化
	private void initBookrack(){
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// Height fits two item rows plus 25 dp.
		mViewPager.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.getCataBookItemHeight(this)*2+Utils.dipToPixels(this, 25)));
        mViewPager.setAdapter(new VPAdapter());
        // Keeps up to two pages on each side attached instead of re-adding them.
        mViewPager.setOffscreenPageLimit(2);
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	@Override
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        	}
        	@Override
        	public void onPageSelected(int position) {
				mCurrentPosition = position;
				// Same equality guard as the picker listener, to avoid a selection loop.
				if(null != mYearView && mYearView.getSelectPosition() != position){
					mYearView.selectIndex(position);
				}
				if(null != mBookObj){
					// Lazily fills the newly shown year from the stored data; optJSONArray gives
					// null when that year has no entry.
					mBookPageViewList.get(position).setData(mBookObj.optJSONArray(mYearList[position]));
				}
        	}
        	@Override
        	public void onPageScrollStateChanged(int state) {
        	}
		});

	}

	/**
	 * 点击左右箭头移动选择项
	 * @param view
	 */
	public void onYearChange(View view){
		if(null != mYearView){
			switch (view.getId()) {
			case R.id.v_left:
				mYearView.previous();
				break;
			case R.id.v_right:
				mYearView.next();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			// Only the key-down is consumed, so the back key never reaches the default handling
			// that would close the screen.
			showExitAlertDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 退出提示对话框
	 */
	protected void showExitAlertDialog(){
		new AlertDialog.Builder(HomePageActivity.this)
	    .setMessage(R.string.exit_or_not)
	    .setNegativeButton(R.string.cancel, null)
	    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	HomePageActivity.this.finish();
	        	// finish() alone would leave the process running; System.exit ends it.
	        	System.exit(0);
	        }}).show();
	}

	@Override
	public void eventReceive(EventEntity eventEntity) {
		super.eventReceive(eventEntity);
		switch(eventEntity.getType()){
		case EventType_BookList:
			mBookObj = (JSONObject) eventEntity.getMsg();
			if(null != mBookObj && null != mYearList){
				// Fills the visible page at once, since onPageSelected only fills pages when the
				// selection changes.
				mBookPageViewList.get(mCurrentPosition).setData(mBookObj.optJSONArray(mYearList[mCurrentPosition]));
			}
			break;
		}
	}

	@Override
	public void taskFinished(TaskType task, Object result, boolean isError) {
		super.taskFinished(task, result, isError);
		// Closes the dialog opened in onCreate whatever the task outcome.
		removeDialogCustom();

		if(null != result){
			// An Error result only shows its message; mBookObj is left unchanged.
			if(result instanceof Error){
				ToastUtils.showToast(this, ((Error)result).getMessage());
			}else if(result instanceof JSONObject){
				// Only the "data" object is kept, mapping each year to its book array.
				mBookObj = ((JSONObject)result).optJSONObject("data");
				if(null != mBookObj && null != mYearList){
					mBookPageViewList.get(mCurrentPosition).setData(mBookObj.optJSONArray(mYearList[mCurrentPosition]));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Nothing beyond the base teardown happens here.
		super.onDestroy();
	}
}

/*
 * Bookmark list for one book: onCreate loads the saved bookmark array, keyed by the MD5 of the
 * intent's bookUrl, and binds it to a SideslipListView whose rows show date, progress and text. A
 * row's delete button removes that entry, saves the array back under the same key and refreshes
 * the list. A row tap opens BookShowActivity at the saved page. An EventType_BookMarkDelete event
 * sets a flag that makes the next row tap only clear the flag.
 */
package com.dorlarex.ireader;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtevo.SideslipListView;
import com.lorrarix.CacheHandler;
import com.model.EventEntity;
import com.caltevex.TaskType;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc 书签
 */

public class BookmarkActivity extends BaseActivity {

    /**
     * Shared by the adapter, the delete handler and the item click; deletes remove entries from
     * this array in place.
     */
    private JSONArray mBookMarkList;
    /**
     * Set by an EventType_BookMarkDelete event and cleared by the next item click, which then
     * opens nothing.
     */
    private boolean isSlideDelete = false;
    private SideslipListView mListView;
    private ContentAdapter mAdapter;

    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        getBackView().setVisibility(View.VISIBLE);
        findViewById(R.id.v_back).setBackgroundResource(R.mipmap.ico_back_black);
        setTitleText(R.string.bookmark_title);
        getTitleTextView().setTextColor(Color.parseColor("#475de2"));
        try {
            // The key is the MD5 of bookUrl, the same key the delete handler saves under.
            mBookMarkList = CacheHandler.getBookMarksList(BookmarkActivity.this,
                    MD5.getStringMD5String(getIntent().getStringExtra("bookUrl")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initListVeiw();
    }

    /**
     * Links swipe_ly's pull-to-refresh to loadData; it must be called after setContentView so
     * findViewById can find the layout.
     */
    public void swipeRefresh(){
        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_ly);
        //设置下拉进度条的颜色
        mSwipeLayout.setColorSchemeColors(Color.BLUE,Color.GREEN, Color.parseColor("#FF7F00"));
        //为mSwipeLayout设置监听器
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 加载数据
                loadData();
            }
        });
    }

    private void loadData() {
        // Hides the refresh indicator 800 ms after the pull; the Handler posts on the looper of
        // the thread that creates it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                //隐藏下拉刷新的进度条
                mSwipeLayout.setRefreshing(false);
            }
        }, 800);
    }

    private void initListVeiw() {
        mListView = (SideslipListView) findViewById(R.id.lv_bookmark);
        mListView.setAdapter(mAdapter = new ContentAdapter() {

            @Override
            public int getCount() {
                // The row count follows the array, so a delete followed by notifyDataSetChanged
                // shrinks the list.
                return mBookMarkList.length();
            }


            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = ViewGroup.inflate(BookmarkActivity.this, R.layout.item_bookmark, null);
                    // Rows are a fixed 90dp high, set when a row view is first inflated and kept
                    // when it is recycled.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT, Utils.dipToPixels(BookmarkActivity.this, 90)));
                }
                JSONObject obj = mBookMarkList.optJSONObject(position);
                ((TextView) convertView.findViewById(R.id.tv_date)).setText(obj.optString("date"));
                ((TextView) convertView.findViewById(R.id.tv_percen)).setText(obj.optString("percen"));
                ((TextView) convertView.findViewById(R.id.tv_content)).setText(obj.optString("mark"));
                // The listener is replaced on every bind, so a recycled row deletes its current
                // position, not the one it was first built for.
                convertView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            // The entry is removed before saving, so the stored list matches what
                            // the refresh shows; turnNormal is then called on the list.
                            Utils.removeIndex(mBookMarkList, position);
                            CacheHandler.setBookMarksList(BookmarkActivity.this, mBookMarkList, MD5.getStringMD5String(getIntent().getStringExtra("bookUrl")));
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            mListView.turnNormal();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return convertView;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A pending slide-delete flag uses up this tap: the flag is cleared and no book
                // opens.
                if (isSlideDelete) {
                    isSlideDelete = false;
                } else {
                    try {
                        // 以bookUrl的MD5值作为文件名称
                        JSONObject obj = mBookMarkList.optJSONObject(i);
                        // The file name is the MD5 of the entry's own bookUrl plus ".pdf", the
                        // same name BookDetailsActivity builds.
                        final Uri uri = Uri.parse(CacheHandler.getDownLoadCacheDir(BookmarkActivity.this).getAbsolutePath()
                                + "/" + MD5.getStringMD5String(obj.optString("bookUrl")) + ".pdf");
                        final Intent intent = new Intent(BookmarkActivity.this, BookShowActivity.class);
                        intent.putExtra("bookUrl", obj.optString("bookUrl"));
                        // optInt yields 0 when markPage is missing, and BookShowActivity uses the
                        // value unchanged as the starting page.
                        intent.putExtra("markPage", obj.optInt("markPage"));
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even when opening the book threw.
                    mListView.turnNormal();
                }
            }
        });
    }

    @Override
    public void eventReceive(final EventEntity eventEntity) {
        super.eventReceive(eventEntity);
        switch (eventEntity.getType()) {
            // Other event types are ignored.
            case EventType_BookMarkDelete:
                isSlideDelete = true;
                break;
        }
    }

    @Override
    public void taskFinished(final TaskType type, final Object result, final boolean isError) {
        super.taskFinished(type, result, isError);
        // This activity starts no task itself; this only redraws the list if a task reports back
        // to it.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}

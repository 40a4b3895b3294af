/*
 * Book details screen: onCreate sizes the cover and intro box from the screen width, shows the
 * cover passed in the intent, starts a BookDetails task on DataLoader with this activity as the
 * listener, and crops the PDF when a bookUrl extra is present. taskFinished closes the loading
 * dialog and parses the JSON reply into the catalog array and book object. It then builds the
 * catalog list and fills the title, intro and publication fields. The cover tap and the last-read
 * button open the reader from mBookObj, so they work only after the reply arrives.
 */
package com.dorlarex.ireader;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtevo.BookDetailsListView;
import com.lorrarix.CacheHandler;
import com.lorrarix.PdfCropHandler;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.caltevex.DataLoader;
import com.caltevex.ParamsManager;
import com.caltevex.TaskType;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.ToastUtils;
import com.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc 书籍详情页
 */

public class BookDetailsActivity extends BaseActivity {

    private BookDetailsListView mBookDetailsListView;

    /**
     * catalogData array from the reply; null until taskFinished parses it.
     */
    private JSONArray mCatalogDataList;
    private ListView mCataList;

    /**
     * data.book object from the reply; until it is set, onImageClick and onLastRead hit a
     * NullPointerException that is caught and logged, so the tap does nothing.
     */
    private JSONObject mBookObj;

    private ContentAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 处理单独为这个页面
        setContentView(R.layout.activity_bookdetails);
        // Runs right after the details layout is added, since it looks up image, v_masklayer and
        // tv_intro_content in it.
        resetImageLayout();
        getBackView().setVisibility(View.VISIBLE);
        findViewById(R.id.tv_bookmark).setVisibility(View.VISIBLE);
        findViewById(R.id.v_back).setBackgroundResource(R.mipmap.ico_back_black);
        // 设置标题文字颜色
        getTitleTextView().setTextColor(Color.parseColor("#475de2"));
        ((TextView) findViewById(R.id.tv_intro_content)).setMovementMethod(ScrollingMovementMethod.getInstance());
        // Shows the intent's cover at once; taskFinished later replaces it with the book object's
        // imgUrl.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("imgUrl"),
                (ImageView) findViewById(R.id.image), ImageLoaderConfigs.displayImageOptionsBg);
        // 请求pdf数据
        showDialogCustom();
        // The loading dialog shown above stays until taskFinished removes it; the result arrives
        // there because this activity is passed as the listener.
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_BookDetails,
                ParamsManager.getInstance().getBookDetailsParams(getIntent().getStringExtra("id")), this);
        // 截取pdf头两页图片
        try {
            if (getIntent().hasExtra("bookUrl")) {
                PdfCropHandler.getInstance().cropPdf(this, getIntent().getStringExtra("bookUrl"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetImageLayout() {
        // Cover width is a quarter of the screen plus 10dp, and height is 1.35 times that,
        // truncated; on a 1080 px screen where 10dp is 30 px, width = 270 + 30 = 300 and height =
        // 405.
        final int width = mScreenWidth / 4 + Utils.dipToPixels(BookDetailsActivity.this, 10);
        // These casts need the image and mask to sit in a FrameLayout and the intro in a
        // RelativeLayout, otherwise a ClassCastException is thrown.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.image)).getLayoutParams();
        layoutParams.width = width;
        layoutParams.height =(int) (width * 1.35);
        findViewById(R.id.image).setLayoutParams(layoutParams);
        // 遮罩层高宽
        layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.v_masklayer).getLayoutParams();
        // The mask gets exactly the cover's size so it lies over it.
        layoutParams.width = width;
        layoutParams.height = (int) (width * 1.35);
        findViewById(R.id.v_masklayer).setLayoutParams(layoutParams);
        // 简介
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextView) findViewById(R.id.tv_intro_content)).getLayoutParams();
        // The intro box is 20dp shorter than the cover: with the numbers above and 20dp as 60 px,
        // 405 - 60 = 345 px.
        params.height = ((int) (width * 1.35)) - Utils.dipToPixels(BookDetailsActivity.this, 20);
        findViewById(R.id.tv_intro_content).setLayoutParams(params);
    }

    public void onBookmarkClick(final View view){
        Intent intent = new Intent(BookDetailsActivity.this, BookmarkActivity.class);
        // Passes the intent's bookUrl on; BookmarkActivity hashes it to find this book's saved
        // bookmarks.
        intent.putExtra("bookUrl", getIntent().getStringExtra("bookUrl"));
        startActivity(intent);
    }

    public void onImageClick(final View view) {
        // 点击封面直接从首页开始阅读
        try {
            // The local file is the download cache dir plus the MD5 of the book URL plus ".pdf",
            // the same name BookmarkActivity builds; BookShowActivity reads its path from this
            // data URI.
            final Uri uri = Uri.parse(CacheHandler.getDownLoadCacheDir(BookDetailsActivity.this).getAbsolutePath()
                    + "/" + MD5.getStringMD5String(mBookObj.optString("bookUrl")) + ".pdf");
            final Intent intent = new Intent(BookDetailsActivity.this, BookShowActivity.class);
            intent.putExtra("bookUrl", mBookObj.optString("bookUrl"));
            // Page 0 makes the reader start from the first page.
            intent.putExtra("lastPage",0);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLastRead(final View view){
        try {
            final Uri uri = Uri.parse(CacheHandler.getDownLoadCacheDir(BookDetailsActivity.this).getAbsolutePath()
                    + "/" + MD5.getStringMD5String(mBookObj.optString("bookUrl")) + ".pdf");
            final Intent intent = new Intent(BookDetailsActivity.this, BookShowActivity.class);
            intent.putExtra("bookUrl", mBookObj.optString("bookUrl"));
            // Saved last-read page, looked up under the same MD5 key used for the file name.
            intent.putExtra("lastPage", CacheHandler.getLastReadKeyObj(BookDetailsActivity.this, MD5.getStringMD5String(mBookObj.optString("bookUrl"))));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListView() {
        mBookDetailsListView = (BookDetailsListView) findViewById(R.id.ex_listview);
        // Called only when the catalog is non-empty; the bookUrl comes from the launching intent,
        // not from mBookObj.
        mBookDetailsListView.setBookUrl(getIntent().getStringExtra("bookUrl"));
        mBookDetailsListView.setData(mCatalogDataList);
    }

    @Override
    public void taskFinished(final TaskType type, final Object result, final boolean isError) {
        super.taskFinished(type, result, isError);
        // 移除加载框
        removeDialogCustom();
        // Handling depends on the result's type, and isError is not read: an Error becomes a
        // toast, a JSONObject is parsed, and null or any other type changes nothing.
        if (result != null) {
            if (result instanceof Error) {
                // 提示错误信息
                ToastUtils.showToast(BookDetailsActivity.this, ((Error) result).getMessage());
            } else {
                if (result instanceof JSONObject) {
                    try {
                        // If "data" is missing, optJSONObject returns null and this line throws;
                        // the catch logs it and both fields keep their earlier values.
                        mCatalogDataList = ((JSONObject) result).optJSONObject("data").optJSONArray("catalogData");
                        mBookObj = ((JSONObject) result).optJSONObject("data").optJSONObject("book");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // An empty or absent catalog array leaves the list view unset.
                if (mCatalogDataList != null && mCatalogDataList.length() != 0) {
                    initListView();
                }
                if(mBookObj!=null){
                    ImageLoader.getInstance().displayImage(mBookObj.optString("imgUrl"),
                            (ImageView) findViewById(R.id.image), ImageLoaderConfigs.displayImageOptionsBg);
                    // A String here, so setTitleText takes its literal-text branch.
                    setTitleText(mBookObj.optString("title"));
                    ((TextView)findViewById(R.id.tv_intro_content)).setText(mBookObj.optString("content"));
                    ((TextView)findViewById(R.id.tv_periods)).setText(String.format(getResources().getString(R.string.bookdetails_publication),
                            mBookObj.optString("year"), mBookObj.optString("sequence"), mBookObj.optString("periods")));
                    ((TextView)findViewById(R.id.tv_publish)).setText(mBookObj.optString("publication"));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}

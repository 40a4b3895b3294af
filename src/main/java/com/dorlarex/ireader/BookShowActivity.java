/*
 * PDF reader screen: it hides the base top bar, resolves the file path from an ACTION_VIEW
 * intent's data URI, and builds a PDFView over that file with the book URL and cache dir. It
 * applies any starting-page extra and places the view in a FrameLayout appended to the base
 * layout. Back, home, catalog and bookmark taps, as well as EventBus page-change and bar events,
 * are passed on to the PDFView, and onDestroy releases it.
 */
package com.dorlarex.ireader;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrarix.CacheHandler;
import com.model.EventEntity;

/**
 * @desc pdf阅读主页
 */

public class BookShowActivity extends BaseActivity {
    private String mOpenPath;

    private PDFView mPDFview;
    private FrameLayout mainLayout;
    private boolean mIsDoubleTapUp;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainLayout.setBackgroundColor(Color.TRANSPARENT);
        getNavibar().setVisibility(View.GONE);
        // Must run before the PDFView is built, because it sets mOpenPath and creates mainLayout,
        // which the end of onCreate adds the view to.
        initBookPath();
        mPDFview = new PDFView(this, mOpenPath, getIntent().getStringExtra("bookUrl"), CacheHandler.getCacheDir(this).getAbsolutePath(), "");
        if (getIntent().hasExtra("page")) {
            int page = getIntent().getIntExtra("page", 0);
            // "page" is treated as 1-based: page 5 becomes index 4, and 0 stays 0.
            mPDFview.lastRead(page == 0 ? 0 : page - 1);
        }
        // lastPage and markPage are passed unchanged; when several extras are present each is
        // applied in turn, markPage last.
        if(getIntent().hasExtra("lastPage")){
            mPDFview.lastRead(getIntent().getIntExtra("lastPage", 0));
        }
        // 指定页书签
        if (getIntent().hasExtra("markPage")) {
            mPDFview.lastRead(getIntent().getIntExtra("markPage", 0));
        }
        mainLayout.addView(mPDFview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        setContentViewCustom(mainLayout);
    }

    private void initBookPath() {
        mainLayout = new FrameLayout(this) {

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return super.onInterceptTouchEvent(ev);
            }
        };
        // Any other action leaves mOpenPath null.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            // A MediaStore file URI is swapped for the file path in its DATA column; if the query
            // returns no row, the URI is kept as it is.
            if (uri.toString().startsWith("content://media/external/file")) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA},
                        null, null, null);
                if (cursor.moveToFirst()) {
                    uri = Uri.parse(cursor.getString(0));
                }
                cursor.close();
            }
            // Decoding turns percent escapes back into characters, for example %20 into a space,
            // so mOpenPath is a plain file path.
            mOpenPath = Uri.decode(uri.getEncodedPath());
        }
    }

    @Override
    public void onBackClick(final View view) {
        // 通知PdfView返回
        if(mPDFview!=null) {
            // The PDFView is notified first, then the activity closes whether or not it exists.
            mPDFview.onBackClick(view);
        }
        finish();
    }

    public void onCataClick(final View view) {
        final Intent intent = new Intent(BookShowActivity.this, CataListActivity.class);
        intent.putExtra("bookUrl", getIntent().getStringExtra("bookUrl"));
        if (mPDFview != null) {
            // The catalog screen gets the page count and scale only once the PDFView exists.
            intent.putExtra("count", mPDFview.getBookPageCount());
            intent.putExtra("scale", mPDFview.getStrangeScale());
        }
        startActivity(intent);
    }

    // 添加书签记录
    public void onBookmarkAddClick(final View view) {
        if (mPDFview != null) {
            mPDFview.onBookmarkAddClick(view);
        }
    }

    @Override
    public void onHomeClick(final View view) {
        if (mPDFview != null) {
            mPDFview.onHomeClick(view);
        }
        ((IbookApp) getApplication()).removeActivityWithoutByName(HomePageActivity.class.getName());
    }

    @Override
    public void eventReceive(final EventEntity eventEntity) {
        super.eventReceive(eventEntity);
        switch (eventEntity.getType()) {
            case EventType_ChangePage:
                if (mPDFview != null) {
                    // The message of this event is cast to Integer and used as the target page;
                    // event types not listed are ignored.
                    mPDFview.changePageByCata((Integer) eventEntity.getMsg());
                }
                break;
            case EventType_PackupBar:
                if (mPDFview != null) {
                    mPDFview.onDoubleTapUp();
                }
                break;
        }
    }

    private void onDoubleTapUp() {
        if (mPDFview != null) {
            mPDFview.onDoubleTapUp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPDFview != null) {
            // Called after super.onDestroy, so the view is released after the EventBus unregister.
            mPDFview.destory();
        }
    }
}

/*
 * Base for the app's activities: onCreate registers the activity with IbookApp and EventBus,
 * inflates activity_base as the window content, and reads an optional "title" extra into tv_title.
 * Layouts set later are appended to that LinearLayout after its title bar views, so subclasses
 * must call super.onCreate before setContentView. EventBus events reach subclasses through
 * eventReceive, and the TaskListener callbacks are empty hooks to override. One ProgressDialog
 * field backs both loading dialogs, and onDestroy undoes both registrations.
 */
package com.dorlarex.ireader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.model.EventEntity;
import com.caltevex.TaskListener;
import com.caltevex.TaskType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc 所有activity的基类
 */
public class BaseActivity extends Activity implements TaskListener {

    /**
     * Root of activity_base and null until onCreate runs, so the setContentView overrides do
     * nothing and the get*View getters throw if called earlier.
     */
    protected LinearLayout mMainLayout;

    /**
     * Screen width in pixels, read once in onCreate; subclasses size their views from it.
     */
    protected int mScreenWidth;

    /**
     * Built by onCreateDialog; the show methods replace its content with loading_custom after
     * showing it.
     */
    protected ProgressDialog mProgressDialog;

    protected static final int DIALOG_CUSTOM = 1001;// 自定义加载进度条可返回
    protected static final int DIALOG_UnCancel = 1002;// 自定义加载进度条(不可返回)
    protected static final int DIALOG_CUSTOM_Msg = 1003;// 自定义加载进度条带提示消息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 统一处理application中activity
        ((IbookApp) getApplication()).addActivity(this);
        // 获取屏幕宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        // 初始化主布局
        mMainLayout = (LinearLayout) View.inflate(this, R.layout.activity_base, null);
        // This is Activity's own setContentView(View), not the int override below, so the base
        // layout becomes the window content instead of being added to itself.
        setContentView(mMainLayout);
        // 是否设置了标题
        if (getIntent() != null && getIntent().hasExtra("title")) {
            ((TextView) mMainLayout.findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        }
        // Paired with the unregister in onDestroy; EventBus needs a @Subscribe method, which
        // onEventEntity provides.
        EventBus.getDefault().register(this);
    }

    // 填充布局到activity
    @Override
    public void setContentView(int layoutResID) {
        // Appends the inflated layout as the next child of mMainLayout, filling the parent; calls
        // made before onCreate are dropped.
        if (mMainLayout != null) {
            mMainLayout.addView(View.inflate(this, layoutResID, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    /**
     * Same as setContentView(int), for a view built in code.
     */
    public void setContentViewCustom(final View root) {
        if (mMainLayout != null) {
            mMainLayout.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    // 设置标题
    public void setTitleText(final Object resource) {
        // An Integer is used as a string resource id and a String as literal text; any other type
        // leaves the title unchanged, and an exception such as a missing tv_title is only logged.
        try {
            if (resource instanceof Integer) {
                ((TextView) findViewById(R.id.tv_title)).setText((Integer) resource);
            } else if (resource instanceof String) {
                ((TextView) findViewById(R.id.tv_title)).setText((String) resource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TextView getTitleTextView() {
        return (TextView) findViewById(R.id.tv_title);
    }

    // 设置标题颜色
    public void setTitleTextColor(final int color) {
        try {
            ((TextView) findViewById(R.id.tv_title)).setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 返回
    public void onBackClick(final View view) {
        finish();
    }

    // 主页
    public void onHomeClick(final View view) {
        ((IbookApp) getApplication()).removeActivityWithoutByName(HomePageActivity.class.getName());
    }

    public View getNavibar() {
        return mMainLayout.findViewById(R.id.group_topbar);
    }

    public View getBackView() {
        return mMainLayout.findViewById(R.id.group_back);
    }

    public View getHomeView() {
        return mMainLayout.findViewById(R.id.group_home);
    }

    // EventBus接收事件覆写此方法
    public void eventReceive(final EventEntity eventEntity) {
    }

    ;

    /**
     * Delivered on the main thread, so eventReceive overrides can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventEntity(final EventEntity eventEntity) {
        eventReceive(eventEntity);
    }



    @Override
    protected Dialog onCreateDialog(final int id) {
        // Activity calls this once per id and then reuses that dialog. removeDialogCustom has the
        // activity forget the others, so the one it reuses is mProgressDialog.
        removeDialogCustom();
        // 自定义加载进度条
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        // 点击屏幕以外不消失
        mProgressDialog.setCanceledOnTouchOutside(false);
        // 是否可以返回取消对话框
        if (id == DIALOG_UnCancel) {
            // Only DIALOG_UnCancel blocks the back key; every other id allows it and can therefore
            // reach onCancelMethod.
            mProgressDialog.setCancelable(false);
        } else {
            mProgressDialog.setCancelable(true);
        }
        // 如果可以取消对话框场景
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Also fires when removeDialogCustom cancels a showing dialog, so subclasses get
                // onCancelMethod in both cases.
                onCancelMethod();
            }
        });
        return mProgressDialog;
    }

    // 对话框取消后处理什么
    public void onCancelMethod() {
    }

    ;

    // 显示加载框
    public void showDialogCustom() {
        try {
            // For an id the activity has not cached, showDialog calls onCreateDialog, which sets
            // mProgressDialog before the null check below.
            showDialog(DIALOG_CUSTOM);
            if (mProgressDialog != null) {
                // Swaps the dialog's views for loading_custom once it is showing; an exception
                // from either step is swallowed.
                mProgressDialog.setContentView(R.layout.loading_custom);
            }
        } catch (Exception e) {
        }
    }

    // 显示加载框(不可取消)
    public void showDialogCustomUnCancle() {
        try {
            showDialog(DIALOG_UnCancel);
            if (mProgressDialog != null) {
                mProgressDialog.setContentView(R.layout.loading_custom);
            }
        } catch (Exception e) {
        }
    }

    // 移除加载框
    public void removeDialogCustom() {
        try {
            // cancel rather than dismiss, so the cancel listener and onCancelMethod run.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            // Forgotten by the activity, so the next show builds a dialog that mProgressDialog holds.
            removeDialog(DIALOG_CUSTOM);
            removeDialog(DIALOG_UnCancel);
        } catch (Exception e) {
        }
    }

    /**
     * TaskListener hooks do nothing here; subclasses that pass this activity to DataLoader
     * override the ones they need.
     */
    @Override
    public void taskStarted(final TaskType type) {

    }

    @Override
    public void taskFinished(final TaskType type, final Object result, final boolean isError) {
    }

    @Override
    public void taskIsCanceled(final TaskType type) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate.
        EventBus.getDefault().unregister(this);
        ((IbookApp) getApplication()).removeActivity(this);// 在统一activity管理器中移除
    }
}

/*
 * Startup screen: it asks for storage permissions and then, whether or not they are granted,
 * requests version data through DataLoader with this activity as the callback. taskFinished
 * compares the installed version code with the server's minVersion and currentVersion. It then
 * forces an upgrade, offers an optional one, or opens HomePageActivity directly. The three int
 * constants select the branch in showVersionDialog.
 */
package com.dorlarex.ireader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lorrarix.SharedPreferencesHandler;
import com.caltevex.DataLoader;
import com.caltevex.ParamsManager;
import com.caltevex.TaskType;
import com.util.ToastUtils;
import com.util.Utils;

import org.json.JSONObject;

/**
 * 启动页面
 */
// permission permission-group (android:"STORAGE")存储  READ_EXTERNAL_STORAGE         MOUNT_UNMOUNT_FILESYSTEMS         WRITE_EXTERNAL_STORAGE   

public class StartupActivity extends BaseActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback {
	
	// 1：表示强制升级 2：表示非强制升级 3：表示正常，直接进根目录 
	private final int UpdateForce=1;
	private final int UpdateNonobligatory=2;
	private final int UpdateNormal=3;
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		getNavibar().setVisibility(View.GONE);// 不显示导航条
		// The version check always follows the permission step, either directly or from
		// onRequestPermissionsResult.
		requestPermission();// 请求权限
	}

	private void getVersionData() {
		showDialogCustom();// 显示进度
		// The progress dialog shown here is removed in taskFinished.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_Version,ParamsManager.getInstance().getVersionParams(), this);
	}
	
	private void requestPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Uses request code 1. The result callback checks neither the code nor grantResults.
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS }, 1);
			// 自己的flag，还要在重写的那个回调函数中做对应的处理
		} else {
			getVersionData();
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode,  String[] permissions,  int[] grantResults) {
		// 判断权限的操作
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs even when permission is denied.
		getVersionData();// 获取版本
	}
	

	private void showVersionDialog(int appState, final JSONObject obj) {
		switch (appState) {
		case UpdateForce:
			try {
				// Cannot be cancelled, and both buttons end the process. Update opens upgradeUrl
				// in a viewer when it is non-empty; otherwise it shows a toast.
				new AlertDialog.Builder( StartupActivity.this)
						.setCancelable(false)
						.setMessage(obj.optString("description"))
						.setPositiveButton(
								getResources().getString(R.string.version_update),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										String upgradeUrl = obj
												.optString("upgradeUrl");
										if (!Utils.isTextEmpty(upgradeUrl)) {
											Intent urlIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(upgradeUrl));
											startActivity(urlIntent);
										} else {
											ToastUtils.showToast(
													StartupActivity.this,
													R.string.version_valid);
										}
										finish();
										System.exit(0);
										
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.version_exit),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										finish();
										System.exit(0);
									}
								}).show();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case UpdateNonobligatory:
			try {
				// Update behaves as in the forced case. Cancel goes on to the home screen instead
				// of exiting.
				new AlertDialog.Builder(StartupActivity.this)
						.setCancelable(false)
						.setMessage(obj.optString("description"))
						.setPositiveButton(
								getResources().getString(R.string.version_update),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										String upgradeUrl = obj
												.optString("upgradeUrl");
										if (!Utils.isTextEmpty(upgradeUrl)) {
											Intent urlIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(upgradeUrl));
											startActivity(urlIntent);
										} else {
											ToastUtils.showToast(
													StartupActivity.this,
													R.string.version_valid);
										}
										finish();
										System.exit(0);
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.version_cancel),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												StartupActivity.this,
												HomePageActivity.class);
										startActivity(intent);
										finish();
									}
								}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case UpdateNormal:
			// No dialog: the app goes straight to the home screen and closes this activity.
			Intent intent = new Intent( StartupActivity.this, HomePageActivity.class);
			startActivity(intent);
			finish();
			break;
		}

	}
	@Override
	public void taskFinished(TaskType taskType, Object result, boolean isError) {
		super.taskFinished(taskType, result, isError);
		removeDialogCustom();
		// A null result leaves the app on this screen. An Error result only shows its message and
		// does not navigate.
		if (result != null) {
			if (result instanceof Error) {
				ToastUtils.showToast(StartupActivity.this,((Error) result).getMessage());
			} else {// 结果
				if (result instanceof JSONObject) {
					// The raw response is stored before any checks on it.
					SharedPreferencesHandler.saveVersion(StartupActivity.this, result.toString());
					JSONObject data = ((JSONObject) result).optJSONObject("data");
					int appVersionCode = Utils.getVersionNumber(StartupActivity.this);
					// For example, installed 5 with min 6 forces an upgrade. Installed 5 with min
					// 4 and current 8 offers one. Installed 8 or 9 goes home. Missing fields or a
					// version code of 0 also go home.
					if (data != null&& data.has("minVersion")&& data.has("currentVersion")	&& appVersionCode != 0) {
						if (appVersionCode < data.optInt("minVersion")) {
							showVersionDialog(UpdateForce, data);
						} else if (appVersionCode == data.optInt("currentVersion")  || appVersionCode > data.optInt("currentVersion")) {
							showVersionDialog(UpdateNormal, data);
						} else if (appVersionCode < data.optInt("currentVersion")) {
							showVersionDialog(UpdateNonobligatory, data);
						}
					} else {
						// data may be null here; the normal branch never reads it.
						showVersionDialog(UpdateNormal, data);
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

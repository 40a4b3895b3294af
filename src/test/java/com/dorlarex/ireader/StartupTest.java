/*
 * Robolectric tests of the startup screen: its permission request and version check against the
 * local server, how it handles each version outcome through taskFinished, its error toast, and its
 * loading dialog. The version helper builds a version response so outcomes can be fed in without
 * the network.
 */
package com.dorlarex.ireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.caltevex.DataLoader;
import com.caltevex.TaskType;
import com.lorrarix.SharedPreferencesHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTestBase {

	@Test
	public void startAsksForStorageChecksTheVersionAndGoesHome() throws Exception {
		StartupActivity startup = startApp();
		assertTrue(ImageLoader.getInstance().isInited());
		// Write access to external storage must be among the permissions last requested.
		assertTrue(Arrays.asList(shadowOf(startup).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// The version request runs asynchronously, so the test waits for the home screen to be
		// started.
		waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
		// The stored version response carries the years that the server joins from the catalog's
		// books.
		assertEquals("2025,2026", new JSONObject(SharedPreferencesHandler.getVersion(startup)).getJSONObject("data").getString("years"));
	}

	@Test
	public void versionOutcomes() throws Exception {
		StartupActivity startup = launch(StartupActivity.class, null);
		// Consumes any activity started during launch, so the later checks see only what each
		// outcome starts.
		shadowOf(startup).getNextStartedActivity();
		// The app's versionCode is 1.
		startup.taskFinished(TaskType.TaskOrMethod_Version, version(2, 3), false);
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(startup.getString(R.string.version_exit), forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		forced.dismiss();

		// minVersion 1 is met but currentVersion 2 is newer, so an update is offered, and home is
		// not opened until the user declines.
		startup.taskFinished(TaskType.TaskOrMethod_Version, version(1, 2), false);
		AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(startup.getString(R.string.version_update), optional.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertNull(shadowOf(startup).peekNextStartedActivity());
		optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(startup).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());

		// Clears the latest dialog, so the null check shows that no dialog appears when both
		// versions equal the app's.
		ShadowAlertDialog.reset();
		startup.taskFinished(TaskType.TaskOrMethod_Version, version(1, 1), false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(shadowOf(startup).getNextStartedActivity());
	}

	@Test
	public void serverErrorShowsToastAndStays() throws Exception {
		// Nothing listens on port 1, so the version request fails.
		System.setProperty(DataLoader.ServerUrlProperty, "http://127.0.0.1:1/");
		StartupActivity startup = startApp();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		assertNull(shadowOf(startup).getNextStartedActivity());
	}

	@Test
	public void theLoadingDialogShownAgainIsTheOneRemoved() throws Exception {
		// Shows and removes dialogs of both kinds before the final pair, then checks that a
		// removal hides the dialog most recently shown.
		StartupActivity startup = launch(StartupActivity.class, null);
		startup.showDialogCustom();
		startup.removeDialogCustom();
		startup.showDialogCustomUnCancle();
		startup.removeDialogCustom();
		startup.showDialogCustom();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		startup.removeDialogCustom();
		assertFalse(shown.isShowing());
	}

	/**
	 * Wraps the fields under data, as the server's JSON responses do.
	 */
	private static JSONObject version(int minVersion, int currentVersion) throws Exception {
		return new JSONObject().put("data", new JSONObject().put("minVersion", minVersion).put("currentVersion", currentVersion)
				.put("description", "new").put("upgradeUrl", "http://127.0.0.1/upgrade"));
	}
}

/*
 * Checks the splash screen's update path against the test server, whose version field each test
 * sets before IndexActivity starts. A newer version brings a dialog whose accept button downloads
 * the package and starts the installer's view intent. Cancelling goes on to login. An equal
 * version means no update, and with auto-update off the splash goes to login without asking.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galdato.R;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;
import com.galdato.update.UpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class UpdateTest extends FleetTestCase {

	@Override
	protected boolean logsIn() {
		return false;
	}

	/**
	 * Waits for the dialog because the version check answers from the background.
	 */
	private static AlertDialog updateDialog() {
		Robolectric.setupActivity(IndexActivity.class);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		server.version = "1.0.1"; // newer than 1.0 by its third part
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog dialog = updateDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("版本： 1.0.1") && message.contains("首个正式版本"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = Host.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must have the same size as
		// stubs/server/fleet-monitor.apk, so the whole package was written.
		assertEquals(Files.size(Paths.get("stubs/server/fleet-monitor.apk")), new File(install.getData().getPath()).length());
	}

	@Test
	public void cancelGoesOnToLogin() {
		server.version = "2.0";
		updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(LoginActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSameVersionIsNoUpdate() {
		// With server.version left alone, the server reports 1.0, as IndexActivityTest shows,
		// which is not newer.
		assertFalse(UpdateManager.getInstance(RuntimeEnvironment.getApplication()).checkHasUpdate());
	}

	@Test
	public void nothingIsAskedWithAutoUpdateOff() throws Exception {
		server.version = "2.0";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.preference_auto_update), false).commit();
		Robolectric.setupActivity(IndexActivity.class);
		// The sleep gives a background check time to run, and the looper is then advanced so that
		// a dialog would already have appeared.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(LoginActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
	}
}

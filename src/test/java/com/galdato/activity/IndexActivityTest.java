/*
 * Drives the splash screen under Robolectric. It must show its spinner, ask for MonitorService,
 * fetch the update info from the test server, and then open the login screen. The test creates the
 * requested service itself, because Robolectric only records started services. It then advances
 * the main looper's clock to release the step that opens the login screen.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.service.MonitorService;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;
import com.galdato.update.UpdateManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IndexActivityTest extends FleetTestCase {

	@Override
	protected boolean logsIn() {
		return false;
	}

	@Test
	public void splashStartsServiceChecksTheVersionAndThenLogin() {
		// The splash's own start of MonitorService is to make the proxy.
		proxy.destroy();
		UpdateManager updates = UpdateManager.getInstance(RuntimeEnvironment.getApplication());
		UpdateManager.UpdateInfo before = updates.getUpdateInfo();
		IndexActivity activity = Robolectric.setupActivity(IndexActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.load_spiner).getVisibility());

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MonitorService.class, service).create();
		assertNotNull(ServerProxy.getInstance(RuntimeEnvironment.getApplication()));

		// The comparison is by reference, so this passes only once the check has stored a new info
		// object.
		Host.waitFor(() -> updates.getUpdateInfo() != before);
		assertEquals("1.0", updates.getUpdateInfo().version);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}

/*
 * Runs MonitorService directly, starting with no session, and steps its polling by hand.
 * elapseInterval wakes the object in the service's private thread field, and pollUntilNotified
 * repeats that until a notification appears. The test checks that nothing is notified without a
 * login. After login the inspection text is notified, with a tap that opens InspectActivity. After
 * a server restart a new notification still comes.
 */
package com.galdato.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.galdato.activity.InspectActivity;
import com.galdato.communication.ServerProxy;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import fleetserver.FleetServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MonitorServiceTest extends FleetTestCase {

	@Override
	protected boolean logsIn() {
		return false;
	}

	/** Ends the polling thread's wait at once, as if QUERY_INTERVAL had passed. */
	private static void elapseInterval(MonitorService service) {
		try {
			Field field = MonitorService.class.getDeclaredField("thread");
			// The field is private, so setAccessible is needed to read the object the polling
			// thread waits on.
			field.setAccessible(true);
			Object thread = field.get(service);
			// notifyAll must hold that object's monitor, or it throws
			// IllegalMonitorStateException.
			synchronized (thread) {
				thread.notifyAll();
			}
			// The short sleep gives the woken thread time to run its query before the caller
			// checks.
			Thread.sleep(100);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets intervals pass until the service has posted its notification. */
	private static void pollUntilNotified(MonitorService service, NotificationManager manager) {
		Host.waitFor(() -> {
			elapseInterval(service);
			return shadowOf(manager).getAllNotifications().size() == 1;
		});
	}

	@Test
	public void pollsTheInspectionsNotifiesTheFirstAndLogsInAgainWhenTheSessionExpired() throws Exception {
		MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
		// The test's proxy field now holds the instance the service was given, so the login below
		// reaches the polling.
		proxy = ServerProxy.getInstance(service);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		elapseInterval(service);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		proxy.login("admin", "123456");
		pollUntilNotified(service, manager);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("请回复当前在岗人数", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(InspectActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		server.stop();
		server = FleetServer.start(Host.PORT);
		// Clearing the notifications lets the second poll be seen: one must appear again, which
		// needs a new login after the restart.
		manager.cancelAll();
		pollUntilNotified(service, manager);
	}
}

/*
 * Sends the boot-completed broadcast to the application and checks that it leads to a start
 * request for MonitorService. Idling the main looper delivers the broadcast, because Robolectric
 * queues it instead of calling receivers at once.
 */
package com.galdato.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galdato.service.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootStartsTheService() {
		Application application = RuntimeEnvironment.getApplication();
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MonitorService.class.getName(),
				shadowOf(application).getNextStartedService().getComponent().getClassName());
	}
}

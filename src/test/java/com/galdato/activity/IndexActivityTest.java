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

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

	@Test
	public void splashStartsServiceAndThenLogin() {
		IndexActivity activity = Robolectric.setupActivity(IndexActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.load_spiner).getVisibility());

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MonitorService.class, service).create();
		ServerProxy proxy = ServerProxy.getInstance(RuntimeEnvironment.getApplication());
		assertNotNull(proxy);
		proxy.destory();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}

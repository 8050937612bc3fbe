package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.testing.Host;

import fleetserver.FleetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private FleetServer server;
	private ServerProxy proxy;

	@Before
	public void setUp() throws Exception {
		server = FleetServer.start(Host.PORT);
		proxy = Host.startService();
	}

	@After
	public void tearDown() {
		proxy.destory();
		server.stop();
	}

	@Test
	public void refusesEmptyNameAndWrongPasswordThenOpensMain() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		TextView name = activity.findViewById(R.id.username);
		TextView password = activity.findViewById(R.id.password);

		activity.findViewById(R.id.loginbutton).performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

		name.setText("admin");
		password.setText("wrong");
		activity.findViewById(R.id.loginbutton).performClick();
		Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

		password.setText("123456");
		activity.findViewById(R.id.loginbutton).performClick();
		Host.waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(8, proxy.getCarList().size());
	}
}

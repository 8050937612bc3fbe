/*
 * Checks that requests keep working after the server has lost the session. Restarting the test
 * server drops every session. Loading cars, loading inspections and answering one must still
 * succeed by logging in again with the stored account. If that account is refused, the screen
 * sends the user to LoginActivity with the change-user action and finishes.
 */
package com.galdato.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.activity.CarListActivity;
import com.galdato.activity.InspectActivity;
import com.galdato.activity.LoginActivity;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import fleetserver.FleetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SessionRecoveryTest extends FleetTestCase {

	/** After the login, restarts the server, which forgets every session. */
	@Before
	public void restartServer() throws Exception {
		// The old server must stop first, because the new one binds the same Host.PORT.
		server.stop();
		server = FleetServer.start(Host.PORT);
	}

	@Test
	public void anExpiredSessionIsRenewedWithTheStoredAccount() throws Exception {
		CarListActivity activity = Robolectric.setupActivity(CarListActivity.class);
		ListView list = activity.findViewById(R.id.list_view);
		Host.waitFor(() -> list.getAdapter().getCount() == 8);

		// The restart is called again between steps, so each request meets a server without the
		// session.
		restartServer();
		ListView inspections = Robolectric.setupActivity(InspectActivity.class).findViewById(R.id.list_view);
		Host.waitFor(() -> inspections.getAdapter().getCount() == 3);

		restartServer();
		inspections.performItemClick(null, 0, 0);
		Dialog popup = ShadowDialog.getLatestDialog();
		((TextView) popup.findViewById(R.id.answer)).setText("在岗 3 人");
		popup.findViewById(R.id.btn_1).performClick();
		Host.waitFor(() -> inspections.getAdapter().getCount() == 2);
	}

	@Test
	public void aRefusedAccountGoesBackToTheLoginScreen() {
		// Changing the password on the server side makes the repeat login with the stored account
		// fail.
		server.users.get("admin").password = "changed";
		CarListActivity activity = Robolectric.setupActivity(CarListActivity.class);
		Intent login = Host.nextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(LoginActivity.INTENT_ACTION_CHANGE_USER, login.getAction());
		assertTrue(activity.isFinishing());
	}
}

/*
 * Base for Robolectric tests that talk to a FleetServer. Before each test it starts the server on
 * Host.PORT, then the service-made proxy, then logs in if logsIn allows. After the test the proxy
 * is destroyed first, then the server stops.
 */
package com.galdato.testing;

import android.widget.ListView;
import android.widget.TextView;

import com.galdato.communication.ServerProxy;

import fleetserver.FleetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test against the server stand-in: starts it and MonitorService (so the ServerProxy exists),
 * logs in as admin unless the test says otherwise, and drops both afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FleetTestCase {
	protected FleetServer server;
	protected ServerProxy proxy;

	/**
	 * Override to return false for tests that must begin logged out.
	 */
	protected boolean logsIn() {
		return true;
	}

	@Before
	public void startServerAndService() throws Exception {
		server = FleetServer.start(Host.PORT);
		proxy = Host.startService();
		if (logsIn()) {
			proxy.login("admin", "123456");
		}
	}

	@After
	public void stopServerAndProxy() {
		proxy.destroy();
		server.stop();
	}

	/** The text of a view in the list's row at the position. */
	protected static String row(ListView list, int position, int id) {
		// getView is passed no view to reuse, so the row is built afresh each call.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}

/*
 * Checks the tab shell that MainActivity builds for a logged-in user. It has four tabs, each with
 * its label and a top icon, and each hosts its own activity through the LocalActivityManager. Back
 * asks for confirmation. Confirming shuts everything down: the activity finishes, MonitorService
 * stops, the notification is cleared and the proxy instance is released.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.service.MonitorService;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends FleetTestCase {

	@Test
	public void fourTabsRunTheirActivitiesAndBackExitsAfterConfirming() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Application application = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waiting for the first notification lets the startup poll finish, so the count of 0
		// asserted at the end shows the shutdown cleared it.
		Host.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);

		TabHost tabs = MainActivity.getTabHost();
		String[] words = { "数据中心", "车辆列表", "查岗信息", "更多" };
		Class<?>[] screens = { DataCenterActivity.class, CarListActivity.class, InspectActivity.class, SettingsActivity.class };
		assertEquals(4, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < 4; i++) {
			TextView indicator = tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tab_indicator_item_text);
			assertEquals(words[i], indicator.getText().toString());
			// Index 1 of getCompoundDrawables is the top drawable, so each icon must sit above its
			// label.
			assertNotNull(indicator.getCompoundDrawables()[1]);
			tabs.setCurrentTab(i);
			// Selecting tab i must make screens[i] the current child activity, so the labels and
			// screens arrays share one order.
			assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
		}

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_dialog_confirm_title), shadowOf(confirm).getTitle().toString());
		assertEquals(main.getString(R.string.alert_dialog_confirm_message), shadowOf(confirm).getMessage().toString());
		// Only the positive button leads to the shutdown checked below.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Host.waitFor(main::isFinishing);
		assertEquals(MonitorService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertNull(ServerProxy.getInstance(main));
	}
}

/*
 * Tests the statistics screen in four parts. First, the overview counts and ratios, shown as
 * MainActivity's first tab. Second, the state lists it opens, with their search and taps. Third,
 * applying a newly enabled timed refresh on resume. Fourth, that the three refreshing screens,
 * when closed mid-load, dismiss their dialog and end their own threads.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.data.CarItemData;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DataCenterActivityTest extends FleetTestCase {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsOverviewAndOpensStateLists() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// On start, the data center is the tab host's current activity.
		Activity center = main.getLocalActivityManager().getCurrentActivity();
		assertEquals(DataCenterActivity.class, center.getClass());
		Host.waitFor(() -> text(center, R.id.total_num).equals("8"));
		assertEquals("7", text(center, R.id.connect_num));
		// 7 of 8 connected shows "87%", and the unconnected share shows "13%"; the two add up to
		// 100.
		assertEquals("87%", text(center, R.id.connect_ratio));
		assertEquals("13%", text(center, R.id.unconnect_ratio));
		assertEquals("28%", text(center, R.id.moving_ratio));

		center.findViewById(R.id.con_num_touch).performClick();
		Intent intent = Host.nextStartedActivity();
		assertEquals(StatDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is built into a real activity by hand, since Robolectric only records
		// started activities.
		StatDetailActivity connected = Robolectric.buildActivity(StatDetailActivity.class, intent).setup().get();
		assertEquals("已连接车辆", text(connected, R.id.title_text));
		ListView list = connected.findViewById(R.id.car_list);
		assertEquals(7, list.getAdapter().getCount());
		((EditText) connected.findViewById(R.id.search_edit)).setText("a1");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent car = Host.nextStartedActivity();
		assertEquals(CarDetailActivity.class.getName(), car.getComponent().getClassName());
		assertEquals("沪A12345", ((CarItemData) car.getParcelableExtra("key_itemdata")).getPlateNumber());

		center.findViewById(R.id.uncon_num_touch).performClick();
		StatDetailActivity unconnected = Robolectric.buildActivity(StatDetailActivity.class,
				Host.nextStartedActivity()).setup().get();
		list = unconnected.findViewById(R.id.car_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The only unconnected car has no data, so a tap toasts instead of opening details. This
		// toast's punctuation differs from the car list's.
		assertEquals("车辆未上线，没有数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTimedRefreshSwitchedOnAppliesAtOnce() {
		String key = RuntimeEnvironment.getApplication().getString(R.string.preference_statistic_refresh_interval);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// An interval of "0" leaves timed refresh off, yet the first load still fills the time
		// field.
		preferences.edit().putString(key, "0").commit();
		ActivityController<DataCenterActivity> controller = Robolectric.buildActivity(DataCenterActivity.class).setup();
		TextView time = controller.get().findViewById(R.id.time);
		Host.waitFor(() -> time.getText().length() > 0);

		controller.pause();
		// The field is cleared while paused and "1" is saved. Only a refresh that resume starts,
		// using the new setting, can fill the field again.
		time.setText("");
		preferences.edit().putString(key, "1").commit();
		controller.resume();
		Host.waitFor(() -> time.getText().length() > 0);
		controller.pause().stop().destroy();
	}

	@Test
	public void refreshingScreensClosedWhileLoadingLetGoOfTheirDialogAndThreads() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(application).edit();
		for (int key : new int[] { R.string.preference_statistic_refresh_interval,
				R.string.preference_list_refresh_interval, R.string.preference_car_refresh_inteval }) {
			// Each screen reads its own interval key, and all three are set to "0".
			settings.putString(application.getString(key), "0");
		}
		settings.commit();
		// CarMonitorActivity needs a monitored car in the pool before it is built.
		CarMonitorDataPool.getInstance(application).setMonitoredCar(new CarItemData("沪A12345"));
		Class<?>[] screens = { DataCenterActivity.class, CarListActivity.class, CarMonitorActivity.class };
		for (Class<?> screen : screens) {
			// A snapshot of live threads, so threads created while building the screen can be told
			// apart.
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			Set<Thread> started = new HashSet<Thread>();
			// held, so the screen's fetch waits and its dialog still shows when the screen closes
			synchronized (proxy) {
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
						started.add(thread); // the screen's own, unnamed threads
					}
				}
				controller.pause().stop().destroy();
				// Destroying the screen must dismiss its loading dialog, even though its fetch is
				// still blocked on proxy's lock.
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
			// Leaving the synchronized block releases the lock so the blocked fetch can finish.
			// Each thread then has up to five seconds to end.
			for (Thread thread : started) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
			// Runs any main-looper work the threads posted, so it executes against the destroyed
			// screen within this iteration.
			shadowOf(Looper.getMainLooper()).idle();
		}

		// After proxy.destroy(), each screen is built and torn down once more; the test passes
		// only if none throws.
		proxy.destroy();
		for (Class<?> screen : screens) {
			Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().pause().stop().destroy();
		}
	}
}

/*
 * Drives CarDetailActivity under Robolectric with one plate's item data and checks the screen
 * against what the fixture serves. It covers the coloured title, the ten detail rows, dialling the
 * driver, and the two buttons that open monitoring and track history.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.data.CarItemData;
import com.galdato.data.CarMonitorDataPool;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CarDetailActivityTest extends FleetTestCase {

	@Test
	public void fillsEveryRowColoursThePlateAndOpensMonitorAndTrack() {
		Intent intent = new Intent(CarDetailActivity.INTENT_ACTION_VIEW_ITEM_DETAIL);
		intent.putExtra(CarDetailActivity.INTENT_KEY_ITEM_DATA, new CarItemData("沪A12345"));
		CarDetailActivity activity = Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get();
		TextView title = activity.findViewById(R.id.menu_title);
		int green = activity.getResources().getColor(R.color.green);
		// Host.waitFor polls until the title turns green, so the assertions below run after the
		// screen has applied the car's state.
		Host.waitFor(() -> title.getCurrentTextColor() == green);
		assertEquals("沪A12345", title.getText().toString());

		ListView list = activity.findViewById(R.id.detail_list);
		assertEquals(10, list.getAdapter().getCount());
		String[] rows = new String[10];
		View driverRow = null;
		for (int i = 0; i < rows.length; i++) {
			// Each row is built from the adapter with no convertView, so every index gets a fresh
			// view. Index 4, the driver row, is kept for its dial icon.
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = ((TextView) row.findViewById(R.id.sub_title)).getText().toString();
			if (i == 4) {
				driverRow = row;
			}
		}
		assertEquals("0.0公里/小时", rows[0]);
		assertEquals("上海市浦东新区陆家嘴环路1000号", rows[1]);
		assertEquals("上海顺达物流", rows[2]);
		assertEquals("自有", rows[3]);
		// The driver row joins the name and phone with " - ".
		assertEquals("王建国 - 13800000001", rows[4]);
		// Rows 5 to 9 need only be non-empty; rows 5 and 6 must also end with their units.
		for (int i = 5; i < rows.length; i++) {
			assertTrue(rows[i], rows[i].length() > 0);
		}
		assertTrue(rows[5].endsWith("公里"));
		assertTrue(rows[6].endsWith("小时"));

		// The icon starts a dial intent with the phone's tel: URI, not a call.
		driverRow.findViewById(R.id.sub_icon).performClick();
		Intent dial = Host.nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());

		activity.findViewById(R.id.btn_monitor_car).performClick();
		assertEquals(CarMonitorActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
		// Monitoring is handed over through the CarMonitorDataPool singleton rather than an intent
		// extra, so the pool is what gets checked.
		assertEquals("沪A12345", CarMonitorDataPool.getInstance(activity).getMonitoredCar().getPlateNumber());

		activity.findViewById(R.id.btn_view_car_track).performClick();
		Intent track = Host.nextStartedActivity();
		assertEquals(CarTrackHistoryActivity.INTENT_ACTION_QUERY_TRACK, track.getAction());
		assertEquals("沪A12345", track.getStringExtra(CarTrackHistoryActivity.INTENT_KEY_PLATE_NUMBER));
	}
}

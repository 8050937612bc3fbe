/*
 * Opens the car list as a tab of MainActivity. Checks that eight cars appear ordered by state,
 * that search text filters them, and that a tap opens details or, for a car without data, shows a
 * toast.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galdato.R;
import com.galdato.data.CarItemData;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CarListActivityTest extends FleetTestCase {

	@Test
	public void listsSortedByStateFiltersAndOpensDetail() {
		Robolectric.setupActivity(MainActivity.class);
		MainActivity.getTabHost().setCurrentTabByTag(MainActivity.PAGE_CAR_LIST);
		// The list runs inside the tab host's LocalActivityManager, so it is reached through that
		// manager rather than built directly.
		CarListActivity activity = (CarListActivity) ((MainActivity) MainActivity.getTabHost().getContext())
				.getLocalActivityManager().getCurrentActivity();
		ListView list = activity.findViewById(R.id.list_view);
		Host.waitFor(() -> list.getAdapter().getCount() == 8);

		String[] states = { "行驶", "行驶", "静止", "静止", "离线", "故障", "未定位", "未连接" };
		for (int i = 0; i < states.length; i++) {
			assertEquals(states[i], row(list, i, R.id.car_status));
		}
		assertEquals("沪A12345", row(list, 0, R.id.plate_number));

		EditText search = activity.findViewById(R.id.search_edit);
		search.setText("f7");
		// Filtering applies as the text changes, with no wait. "f7" leaves one row whose car has
		// no data, so the tap toasts instead of starting an activity.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("该车辆未上线, 没有数据", ShadowToast.getTextOfLatestToast());

		search.setText("");
		// Clearing the search restores the sorted list. Row 0 is again 沪A12345, and its item data
		// travels under "key_itemdata".
		list.performItemClick(null, 0, 0);
		Intent intent = Host.nextStartedActivity();
		assertEquals(CarDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("沪A12345", ((CarItemData) intent.getParcelableExtra("key_itemdata")).getPlateNumber());
	}
}

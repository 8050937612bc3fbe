/*
 * Walks the statistics screens reached from the data center tab. The mileage and runtime tests
 * sort a copy of the proxy's data highest first and compare plate numbers row by row. They then
 * open the top vehicle's per-day list. The overspeed test follows the counts, one vehicle's
 * records and one record's detail through to its track intent. The last test checks that each
 * per-vehicle screen finishes when started with a bare intent.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galdato.R;
import com.galdato.data.statistic.MileageData;
import com.galdato.data.statistic.RuntimeData;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatisticsTest extends FleetTestCase {

	/** Clicks a cell of the data center tab and starts the screen it opens. */
	private static <T extends Activity> T openFromDataCenter(int cell, Class<T> screen) {
		// A new MainActivity opens on the data center tab, so its current child activity owns the
		// clicked cell.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.getLocalActivityManager().getCurrentActivity().findViewById(cell).performClick();
		return open(screen);
	}

	private static <T extends Activity> T open(Class<T> screen) {
		Intent intent = Host.nextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static ListView loadedList(Activity activity, int id) {
		ListView list = activity.findViewById(id);
		// The rows come from a background request, and an empty adapter means the data has not
		// arrived yet.
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void mileageListsVehiclesHighestFirstThenTheirDays() throws Exception {
		List<MileageData> totals = new ArrayList<MileageData>(proxy.getMileageData());
		// Sorting with the reversed comparingInt gives the expected row order, with the largest
		// mileage in row 0.
		totals.sort(Comparator.comparingInt(MileageData::getMileage).reversed());
		ListView list = loadedList(openFromDataCenter(R.id.mileage_num_touch, MileageStatActivity.class), R.id.list_view);
		for (int i = 0; i < totals.size(); i++) {
			assertEquals(totals.get(i).getPlateNumber(), row(list, i, R.id.plate_number));
		}
		assertEquals(totals.get(0).getMileageDesc(), row(list, 0, R.id.count));

		list.performItemClick(null, 0, 0);
		MileageSingleStatActivity single = open(MileageSingleStatActivity.class);
		ListView days = loadedList(single, R.id.list_view);
		// The number of days comes from the proxy for the top vehicle, and the adapter must show
		// exactly that many rows.
		int count = proxy.getMileageSingleData(totals.get(0).getPlateNumber()).size();
		assertEquals(count, days.getAdapter().getCount());
		// The first day row's text must compare below the last one's, so the days are listed in
		// ascending order of that text.
		assertTrue(row(days, 0, R.id.plate_number).compareTo(row(days, count - 1, R.id.plate_number)) < 0);
	}

	@Test
	public void runtimeListsVehiclesHighestFirstThenTheirDays() throws Exception {
		List<RuntimeData> totals = new ArrayList<RuntimeData>(proxy.getRuntimeData());
		totals.sort(Comparator.comparingInt(RuntimeData::getRuntime).reversed());
		RuntimeStatActivity activity = openFromDataCenter(R.id.runtime_num_touch, RuntimeStatActivity.class);
		ListView list = loadedList(activity, R.id.list_view);
		// rows stay sorted while a refresh's answer waits on the main thread
		Host.answerLater(proxy, () -> activity.findViewById(R.id.refresh).performClick());
		for (int i = 0; i < totals.size(); i++) {
			assertEquals(totals.get(i).getPlateNumber(), row(list, i, R.id.plate_number));
		}
		assertEquals(totals.get(0).getRuntimeDesc(), row(list, 0, R.id.count));

		list.performItemClick(null, 0, 0);
		ListView days = loadedList(open(RuntimeSingleStatActivity.class), R.id.list_view);
		assertEquals(proxy.getRuntimeSingleData(totals.get(0).getPlateNumber()).size(), days.getAdapter().getCount());
	}

	@Test
	public void overspeedListsCountsThenRecordsByTimeThenTheDetailAndItsTrack() {
		ListView list = loadedList(openFromDataCenter(R.id.overspd_num_touch, OverspeedStatActivity.class), R.id.list_view);
		// The test data gives this plate 2 records and row 7 a count of 0, so vehicles with no
		// record are listed too.
		assertEquals("沪A12345", row(list, 0, R.id.plate_number));
		assertEquals("2次", row(list, 0, R.id.count));
		assertEquals("0次", row(list, 7, R.id.count));

		list.performItemClick(null, 0, 0);
		ListView records = loadedList(open(OverspeedSingleStatActivity.class), R.id.list_view);
		assertEquals(2, records.getAdapter().getCount());
		String first = row(records, 0, R.id.plate_number);
		// The two records of this plate run in ascending order of the text in their plate_number
		// view.
		assertTrue(first.compareTo(row(records, 1, R.id.plate_number)) < 0);
		assertEquals("15分0秒", row(records, 0, R.id.count));

		records.performItemClick(null, 0, 0);
		OverspeedDetailActivity detail = open(OverspeedDetailActivity.class);
		ListView rows = detail.findViewById(R.id.detail_list);
		// Waits until row 6, the address row, has text before reading any of the seven rows.
		Host.waitFor(() -> row(rows, 6, R.id.sub_title).length() > 0);
		// Rows 0 and 1 repeat what the record list showed, which ties the detail to the clicked
		// record.
		assertEquals(first, row(rows, 0, R.id.sub_title));
		assertEquals("15分0秒", row(rows, 1, R.id.sub_title));
		assertTrue(row(rows, 2, R.id.sub_title).endsWith("公里"));
		assertEquals("85Km/h", row(rows, 3, R.id.sub_title));
		assertEquals("77Km/h", row(rows, 4, R.id.sub_title));
		assertEquals("60Km/h", row(rows, 5, R.id.sub_title));
		assertEquals("上海市黄浦区人民大道200号", row(rows, 6, R.id.sub_title));

		detail.findViewById(R.id.btn_view_car_track).performClick();
		Intent track = Host.nextStartedActivity();
		assertEquals(CarTrackHistoryActivity.INTENT_ACTION_SHOW_TRACK, track.getAction());
		assertEquals("沪A12345", track.getStringExtra(CarTrackHistoryActivity.INTENT_KEY_PLATE_NUMBER));
		// The track intent carries the plate and the record id as strings, and this record's id is
		// "1".
		assertEquals("1", track.getStringExtra(CarTrackHistoryActivity.INTENT_KEY_RECORD_ID));
	}

	@Test
	public void perVehicleScreensWithoutAPlateClose() {
		// Each screen gets no extras and must finish itself during setup.
		assertTrue(Robolectric.setupActivity(MileageSingleStatActivity.class).isFinishing());
		assertTrue(Robolectric.setupActivity(RuntimeSingleStatActivity.class).isFinishing());
		assertTrue(Robolectric.setupActivity(OverspeedSingleStatActivity.class).isFinishing());
		assertTrue(Robolectric.setupActivity(OverspeedDetailActivity.class).isFinishing());
	}
}

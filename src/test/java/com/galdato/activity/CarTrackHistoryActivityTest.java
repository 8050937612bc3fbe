/*
 * Exercises CarTrackHistoryActivity end to end. It covers the time-range dialog, which defaults to
 * the last two hours and refuses an end not after the start. It covers the playback controls on
 * the seek bar, the info window's speed at chosen fixes, a narrower re-query, and auto-play to the
 * end. It also covers a range with no track and opening an overspeed record's track directly.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.galdato.R;
import com.galdato.data.ExtendTrackItem;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CarTrackHistoryActivityTest extends FleetTestCase {

	/**
	 * Builds the screen with the action, plate and record-id extras. The query action opens the
	 * time dialog; the show action loads the record without it.
	 */
	private static CarTrackHistoryActivity start(String action, String plate, String recordId) {
		Intent intent = new Intent(action);
		intent.putExtra(CarTrackHistoryActivity.INTENT_KEY_PLATE_NUMBER, plate);
		intent.putExtra(CarTrackHistoryActivity.INTENT_KEY_RECORD_ID, recordId);
		return Robolectric.buildActivity(CarTrackHistoryActivity.class, intent).setup().get();
	}

	/**
	 * Returns the resource id the drawable was created from, so the play and pause icons can be
	 * compared by id.
	 */
	private static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Taps the map at the track point and returns the popup's speed. */
	private static String speedAt(MapView mapView, ExtendTrackItem item) {
		// Projects the fix to screen pixels and sends only an ACTION_UP there. The speed is read
		// from the info window's view inside the map.
		Point point = mapView.getMap().getProjection().toScreenLocation(new LatLng(item.getLatitude(), item.getLongitude()));
		long time = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, point.x, point.y, 0));
		return ((TextView) mapView.findViewById(R.id.car_speed)).getText().toString();
	}

	@Test
	public void queriesTheLastTwoHoursAndPlaysTheTrack() throws Exception {
		CarTrackHistoryActivity activity = start(CarTrackHistoryActivity.INTENT_ACTION_QUERY_TRACK, "沪A12345", null);
		Dialog times = ShadowDialog.getLatestDialog();
		TextView start = times.findViewById(R.id.start_time);
		TextView end = times.findViewById(R.id.end_time);
		long now = System.currentTimeMillis();
		assertEquals(activity.getDisplayTime(new java.util.Date(now - 2 * 3600 * 1000)), start.getText().toString());
		String startText = start.getText().toString();

		start.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((TimePicker) picker.findViewById(R.id.timePicker1)).setHour(3);
		picker.findViewById(R.id.ok).performClick();
		assertTrue(start.getText().toString().contains(" 03:"));

		// Start equal to end is refused with a toast; confirming requires the end to be strictly
		// later.
		start.setText(end.getText());
		times.findViewById(R.id.button_ok).performClick();
		assertEquals("结束时间应大于起始时间", ShadowToast.getTextOfLatestToast());

		// The original two-hour range yields seven fixes, so the seek bar's max is 6.
		start.setText(startText);
		times.findViewById(R.id.button_ok).performClick();
		SeekBar bar = activity.findViewById(R.id.play_seekbar);
		Host.waitFor(() -> bar.getMax() == 6);
		ImageView play = activity.findViewById(R.id.play);

		// last and first jump to the ends. play_next and play_prev step by one: 0, 1, 2, then back
		// to 1 and 0.
		activity.findViewById(R.id.last).performClick();
		assertEquals(6, bar.getProgress());
		activity.findViewById(R.id.first).performClick();
		assertEquals(0, bar.getProgress());
		activity.findViewById(R.id.play_next).performClick();
		activity.findViewById(R.id.play_next).performClick();
		activity.findViewById(R.id.play_prev).performClick();
		assertEquals(1, bar.getProgress());
		activity.findViewById(R.id.play_prev).performClick();
		assertEquals(0, bar.getProgress());
		// A change with fromUser true, as a drag would send, leaves the bar at 6.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6, true);
		assertEquals(6, bar.getProgress());

		// The same track is read straight from proxy, over 0 to now, to find where the last fix
		// lies on the map.
		List<ExtendTrackItem> track = proxy.getCarTrackHistory("沪A12345", "0", String.valueOf(now));
		ExtendTrackItem last = track.get(track.size() - 1);
		MapView mapView = activity.findViewById(R.id.map_view);
		assertEquals("0.0公里/小时", speedAt(mapView, last));
		assertEquals("行驶", ((TextView) mapView.findViewById(R.id.car_state)).getText().toString());

		activity.findViewById(R.id.refresh).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// 93 minutes back leaves five fixes, so the max is 4. Tapping the first fix shows 72 km/h.
		long from = now - 93 * 60 * 1000;
		((TextView) again.findViewById(R.id.start_time)).setText(activity.getDisplayTime(new java.util.Date(from)));
		again.findViewById(R.id.button_ok).performClick();
		Host.waitFor(() -> bar.getMax() == 4);
		assertEquals("72.0公里/小时", speedAt(mapView, proxy.getCarTrackHistory("沪A12345", String.valueOf(from), String.valueOf(now)).get(0)));

		// Play swaps in the pause icon at once, runs to the last index, then restores the play
		// icon.
		play.performClick();
		assertEquals(R.drawable.btn_pause_mv, icon(play));
		Host.waitFor(() -> bar.getProgress() == 4);
		Host.waitFor(() -> icon(play) == R.drawable.btn_play_mv);
	}

	@Test
	public void theCarStandsAtTheChosenFixWhenItRepeatsTheOneBefore() throws Exception {
		CarTrackHistoryActivity activity = start(CarTrackHistoryActivity.INTENT_ACTION_QUERY_TRACK, "皖A80007", null);
		Dialog times = ShadowDialog.getLatestDialog();
		// For this plate, three hours back also gives seven fixes.
		long from = System.currentTimeMillis() - 3 * 3600 * 1000;
		((TextView) times.findViewById(R.id.start_time)).setText(activity.getDisplayTime(new java.util.Date(from)));
		times.findViewById(R.id.button_ok).performClick();
		SeekBar bar = activity.findViewById(R.id.play_seekbar);
		Host.waitFor(() -> bar.getMax() == 6);

		activity.findViewById(R.id.last).performClick();
		List<ExtendTrackItem> track = proxy.getCarTrackHistory("皖A80007", String.valueOf(from),
				String.valueOf(System.currentTimeMillis()));
		// Fix 6 repeats the position before it. After jumping to the end, tapping that spot must
		// show fix 6's zero speed, so the car stands at the chosen fix.
		assertEquals("0.0公里/小时", speedAt((MapView) activity.findViewById(R.id.map_view), track.get(6)));
	}

	@Test
	public void anEmptyRangeIsTold() {
		start(CarTrackHistoryActivity.INTENT_ACTION_QUERY_TRACK, "沪F70006", null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		// This plate has no fixes in the default range; the toast is waited for because it follows
		// the fetch.
		Host.waitFor(() -> "没有该时间段内的轨迹信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void showsAnOverspeedRecordAtOnce() {
		CarTrackHistoryActivity activity = start(CarTrackHistoryActivity.INTENT_ACTION_SHOW_TRACK, "沪B20001", "2");
		SeekBar bar = activity.findViewById(R.id.play_seekbar);
		// The show action with record "2" loads a three-fix track without the time dialog.
		Host.waitFor(() -> bar.getMax() == 2);
	}
}

package com.galdato.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.data.CarItemData;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DataCenterActivityTest extends FleetTestCase {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsOverviewAndOpensStateLists() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Activity center = main.getLocalActivityManager().getCurrentActivity();
		assertEquals(DataCenterActivity.class, center.getClass());
		Host.waitFor(() -> text(center, R.id.total_num).equals("8"));
		assertEquals("7", text(center, R.id.connect_num));
		assertEquals("87%", text(center, R.id.connect_ratio));
		assertEquals("13%", text(center, R.id.unconnect_ratio));
		assertEquals("28%", text(center, R.id.moving_ratio));

		center.findViewById(R.id.con_num_touch).performClick();
		Intent intent = Host.nextStartedActivity();
		assertEquals(StatDetailActivity.class.getName(), intent.getComponent().getClassName());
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
		assertEquals("车辆未上线，没有数据", ShadowToast.getTextOfLatestToast());
	}
}

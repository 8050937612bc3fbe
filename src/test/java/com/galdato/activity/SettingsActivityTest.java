/*
 * Drives the preferences screen of a logged-in user. The user summary and the software info dialog
 * show the account and the version. Four preferences are set through their Preference objects and
 * read back from the default SharedPreferences. Both the user info screen's logout and the
 * settings logout start LoginActivity with the change-user action and end the proxy's session.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;
import com.galdato.util.DisplayUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends FleetTestCase {

	@SuppressWarnings("deprecation")
	private static void click(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void showsTheUserOpensUserInfoStoresSettingsAndLogsOut() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("张调度 上海顺达物流", settings.findPreference("user_info").getSummary().toString());

		click(settings, "software_info");
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件信息", shadowOf(info).getTitle().toString());
		assertEquals("软件版本: 1.0\n", shadowOf(info).getMessage().toString());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
		((ListPreference) settings.findPreference(settings.getString(R.string.preference_list_refresh_interval))).setValue("10");
		((ListPreference) settings.findPreference(settings.getString(R.string.preference_statistic_refresh_interval))).setValue("0");
		((ListPreference) settings.findPreference(settings.getString(R.string.preference_car_refresh_inteval))).setValue("30");
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_auto_update))).setChecked(false);
		// The value set through each Preference is already stored, so it is read back under the
		// same string-resource key with no commit or wait.
		assertEquals("10", preferences.getString(settings.getString(R.string.preference_list_refresh_interval), null));
		assertEquals("0", preferences.getString(settings.getString(R.string.preference_statistic_refresh_interval), null));
		assertEquals("30", preferences.getString(settings.getString(R.string.preference_car_refresh_inteval), null));
		// The default of true makes this check fail if the key had never been written.
		assertFalse(preferences.getBoolean(settings.getString(R.string.preference_auto_update), true));

		click(settings, "user_info");
		Intent intent = Host.nextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), intent.getComponent().getClassName());
		UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		assertEquals("张调度", ((TextView) user.findViewById(R.id.user_name)).getText().toString());
		assertEquals("上海顺达物流", ((TextView) user.findViewById(R.id.user_company)).getText().toString());
		assertEquals(DisplayUtil.getDisplayTime(proxy.getLoginTime()),
				((TextView) user.findViewById(R.id.user_login_time)).getText().toString());
		user.findViewById(R.id.logout).performClick();
		assertEquals(LoginActivity.INTENT_ACTION_CHANGE_USER, Host.nextStartedActivity().getAction());
		assertTrue(user.isFinishing());
		assertFalse(proxy.hasLogin());
		// This logs in again directly through the proxy, so the settings logout below starts from
		// an active session.
		proxy.login("admin", "123456");

		click(settings, "logout");
		Intent login = Host.nextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(LoginActivity.INTENT_ACTION_CHANGE_USER, login.getAction());
		assertFalse(proxy.hasLogin());
		assertTrue(settings.isFinishing());
	}
}

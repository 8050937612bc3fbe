/*
 * Exercises the login screen against the test server, starting with no session. The first test
 * checks the refusals in order: an empty name, then a wrong password reported by the server. A
 * correct login then opens MainActivity with the vehicle list loaded. The second test walks the
 * stored-account choices. Remembering the password only fills the form, while auto-login makes a
 * fresh screen log in by itself. The change-user action skips auto-login, and pressing back on
 * that screen stops MonitorService and releases the proxy.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.service.MonitorService;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends FleetTestCase {

	@Override
	protected boolean logsIn() {
		return false;
	}

	@Test
	public void refusesEmptyNameAndWrongPasswordThenOpensMain() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		TextView name = activity.findViewById(R.id.username);
		TextView password = activity.findViewById(R.id.password);

		activity.findViewById(R.id.loginbutton).performClick();
		// The empty-name toast is read at once with no wait, so this refusal happens before any
		// server round trip.
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

		name.setText("admin");
		password.setText("wrong");
		activity.findViewById(R.id.loginbutton).performClick();
		// A wrong password needs an answer from the server, hence the wait for its toast.
		Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

		password.setText("123456");
		activity.findViewById(R.id.loginbutton).performClick();
		Host.waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// A successful login has already filled the proxy's car list with the test server's 8
		// vehicles.
		assertEquals(8, proxy.getCarList().size());
	}

	@Test
	public void aRememberedAccountLogsInByItselfWithAutoLoginOnlyAndBackExits() throws Exception {
		LoginActivity first = Robolectric.setupActivity(LoginActivity.class);
		((TextView) first.findViewById(R.id.username)).setText("admin");
		((TextView) first.findViewById(R.id.password)).setText("123456");
		((CheckBox) first.findViewById(R.id.rem_pwd_checkbox)).setChecked(true);
		first.findViewById(R.id.loginbutton).performClick();
		Host.waitFor(first::isFinishing);
		Host.nextStartedActivity();

		LoginActivity filled = Robolectric.setupActivity(LoginActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500); // time for a login, which must not start without auto-login
		shadowOf(Looper.getMainLooper()).idle();
		// The remembered password is filled in, yet with auto-login off the screen stays open.
		assertEquals("123456", ((TextView) filled.findViewById(R.id.password)).getText().toString());
		assertFalse(filled.isFinishing());
		((CheckBox) filled.findViewById(R.id.auto_login_checkbox)).setChecked(true);
		filled.findViewById(R.id.loginbutton).performClick();
		Host.waitFor(filled::isFinishing);
		Host.nextStartedActivity();

		LoginActivity second = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("admin", ((TextView) second.findViewById(R.id.username)).getText().toString());
		// With both boxes stored, a new screen logs in and finishes without any click.
		Host.waitFor(second::isFinishing);
		assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());

		LoginActivity changeUser = Robolectric.buildActivity(LoginActivity.class,
				new Intent(LoginActivity.INTENT_ACTION_CHANGE_USER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(changeUser.isFinishing());
		CheckBox remember = changeUser.findViewById(R.id.rem_pwd_checkbox);
		remember.setChecked(true);
		// Checking and then unchecking remember must remove the stored password key, not keep it.
		remember.setChecked(false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(changeUser).contains("password"));
		// Pressing back here exits: the screen finishes, MonitorService is stopped and no proxy
		// instance remains.
		changeUser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(changeUser.isFinishing());
		assertEquals(MonitorService.class.getName(),
				shadowOf(changeUser).getNextStoppedService().getComponent().getClassName());
		assertNull(ServerProxy.getInstance(changeUser));
	}
}

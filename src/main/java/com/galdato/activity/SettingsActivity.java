/*
 * Shows the settings screen built from a preference XML resource, with the signed-in user's name
 * and company as a summary, a logout entry that returns to the login screen and a software-info
 * entry that opens a dialog with the version name. The ServerProxy instance must be set in
 * onCreate before setPreferenceView runs, because both the user summary and logout go through it.
 */
package com.galdato.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.UserInfo;
import com.galdato.update.UpdateManager;

public class SettingsActivity extends PreferenceActivity {
  private ServerProxy serverProxy;

  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.setting_preference);
	serverProxy = ServerProxy.getInstance(this);
	setPreferenceView();
  }

  private void setPreferenceView() {
	Preference userInfoPreference = findPreference("user_info");
	Preference logoutPreference = findPreference("logout");
	Preference softInfoPreference = findPreference("software_info");
	UserInfo userInfo = serverProxy.getUserInfo();
	// When the proxy has no user info, a fixed fallback label is shown; otherwise the name and
	// company are joined by one space.
	String userString = (userInfo == null) ? "测试用户" : (userInfo.getName() + " " + userInfo.getCompany());
	userInfoPreference.setSummary(userString);
	logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	  public boolean onPreferenceClick(Preference preference) {
		logout();
		// Returning false does not mark the click as handled, so any default preference behavior
		// still runs.
		return false;
	  }
	});

	softInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	  public boolean onPreferenceClick(Preference preference) {
		showSoftwareInfo();
		return false;
	  }
	});
  }

  private void showSoftwareInfo() {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("软件信息");
	builder.setMessage("软件版本: " + UpdateManager.getVersionName(this) + "\n");
	builder.setPositiveButton(getString(R.string.ok), null);
	builder.setNegativeButton(getString(R.string.cancel), null);
	AlertDialog dialog = builder.create();
	dialog.show();
  }

  private void logout() {
	Intent intent = new Intent(this, LoginActivity.class);
	intent.setAction(LoginActivity.INTENT_ACTION_CHANGE_USER);
	startActivity(intent);
	// The login screen is started with the change-user action before the proxy session is ended,
	// and finish removes this screen so Back does not return to it.
	serverProxy.logout();
	finish();
  }

  protected void onDestroy() {
	super.onDestroy();
  }

  protected void onRestart() {
	super.onRestart();
  }

  protected void onStart() {
	super.onStart();
  }

  protected void onStop() {
	super.onStop();
  }

}

/*
 * Shows the signed-in user's name, company and login time from the ServerProxy, and offers a
 * logout button that opens the login screen with the change-user action and then ends the session.
 * If no user info is available, the screen shows a short message and closes right away.
 */
package com.galdato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.data.UserInfo;
import com.galdato.util.DisplayUtil;
import com.galdato.util.ToastUtil;

public class UserInfoActivity extends Activity {
  private UserInfo userInfo;
  private ServerProxy serverProxy;

  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.user_info);
	serverProxy = ServerProxy.getInstance(this);
	if (serverProxy != null) {
	  setActivityView();
	}
  }

  private void setActivityView() {
	userInfo = serverProxy.getUserInfo();
	// Without user info there is nothing to show, so the activity closes before the logout button
	// is bound.
	if (userInfo == null) {
	  ToastUtil.showMessageShort(this, "没有登录!");
	  finish();
	} else {
	  View logoutView = findViewById(R.id.logout);
	  logoutView.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		  logout();
		}
	  });
	  showUserInfo();
	}
  }

  private void logout() {
	Intent intent = new Intent(this, LoginActivity.class);
	intent.setAction(LoginActivity.INTENT_ACTION_CHANGE_USER);
	startActivity(intent);
	// The login screen is started before the session is ended, and finish removes this screen so
	// Back does not return to it.
	serverProxy.logout();
	finish();
  }

  private void showUserInfo() {
	if (userInfo != null) {
	  TextView userNameView = (TextView)findViewById(R.id.user_name);
	  TextView companyView = (TextView)findViewById(R.id.user_company);
	  TextView loginTimeView = (TextView)findViewById(R.id.user_login_time);
	  userNameView.setText(userInfo.getName());
	  companyView.setText(userInfo.getCompany());
	  // The login time from the proxy is converted to a string and then formatted by DisplayUtil
	  // for display.
	  loginTimeView.setText(DisplayUtil.getDisplayTime(String.valueOf(serverProxy.getLoginTime())));
	}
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

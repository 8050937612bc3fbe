/*
 * Logs the user in against the server and remembers the account if asked. A click on the login
 * button validates the fields and runs serverProxy.login on a background thread; an automatic
 * click is posted instead when remembering and auto-login were both stored. localHandler then
 * dismisses the spinner and either acts on the returned code or reports a connection failure. On
 * code 0 the checkbox choices, and the credentials when chosen, go to the default
 * SharedPreferences before MainActivity replaces this screen. Back tears down the proxy and
 * MonitorService before leaving.
 */
package com.galdato.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.communication.ServerProxy;
import com.galdato.service.MonitorService;
import com.galdato.util.ToastUtil;

public class LoginActivity extends Activity {

	private static final String PREFERENCE_USER_NAME = "username";
	private static final String PREFERENCE_PASSWORD = "password";
	/**
	 * Intent action that opens the screen without loading the stored account, leaving the fields
	 * as the layout gives them.
	 */
	public static final String INTENT_ACTION_CHANGE_USER = "change_user";
	
	private static final int ID_LOGIN_RESULT = 1;
	private static final int ID_OTHER_EXCEPTION = 2;
	
	private TextView userNameView;
	private TextView passwordView;
	
	private SharedPreferences preferences;
	private ServerProxy serverProxy;
	private Handler localHandler;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		serverProxy = ServerProxy.getInstance(this);
		// If getInstance returns null, no handler, dialog or listeners are set up; that is why
		// onDestroy checks progressDialog for null.
		if (serverProxy != null) {
			preferences = PreferenceManager
					.getDefaultSharedPreferences(LoginActivity.this);
			initHandler();
			setActivityView();
		}
	}
	
	private void initHandler() {
		localHandler = new Handler(){
			public void handleMessage(Message msg) {
				// Dismissed first for both outcomes, since each ends the single login attempt that
				// showed it.
				progressDialog.dismiss();
				switch (msg.what) {
				case ID_LOGIN_RESULT:
					handleLoginResult((Integer) msg.obj);
					break;
				case ID_OTHER_EXCEPTION:
					ToastUtil.showMessageShort(LoginActivity.this, "无法连接到服务器，请稍后再试");
					break;
				}
			}	
		};
	}
	
	/**
	 * Codes 1 and 2 name the failing field; a code other than 0, 1 or 2 leaves the screen
	 * unchanged with no message.
	 */
	private void handleLoginResult(int errCode) {
		switch (errCode) {
			case 0 :
				handleLoginSuccess();
				break;
			case 1 :
				ToastUtil.showMessageShort(this, "用户名不存在");
				break;
			case 2 :
				ToastUtil.showMessageShort(this, "密码错误");
				break;
		}
	}
	
	private void handleLoginSuccess() {
		CheckBox remBox = (CheckBox) findViewById(R.id.rem_pwd_checkbox);
		CheckBox autoLoginBox = (CheckBox) findViewById(R.id.auto_login_checkbox);
		boolean isRemPassword = remBox.isChecked();
		boolean isAutoLogin = autoLoginBox.isChecked();
		// Both checkbox states are saved on every successful login, so a later loadStoredAccount
		// restores them.
		preferences.edit().putBoolean(
				getString(R.string.preference_remember_password)
				, isRemPassword).commit();
		preferences.edit().putBoolean(
				getString(R.string.preference_auto_login)
				, isAutoLogin).commit();
		// With remembering off only the password is removed; a username stored earlier stays.
		if (isRemPassword) {
			preferences.edit().putString(
					PREFERENCE_USER_NAME, userNameView.getText().toString()).commit();
			preferences.edit().putString(
					PREFERENCE_PASSWORD, passwordView.getText().toString()).commit();
		} else {
			preferences.edit().remove(PREFERENCE_PASSWORD).commit();
		}
		launchMainActivity();
	}
	
	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.login_ing));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// doExit finishes the activity, and the key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doExit();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void doExit() {
		serverProxy.destroy();
		Intent intent = new Intent(this, MonitorService.class);
		stopService(intent);
		this.finish();
	}

	private void setActivityView() {
		initDialog();
		userNameView = (TextView) findViewById(R.id.username);
		passwordView = (TextView) findViewById(R.id.password);
		View loginView = findViewById(R.id.loginbutton);
		loginView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                handleClickLoginBtn();
			}

		});
		CheckBox remCheckBox = (CheckBox) findViewById(R.id.rem_pwd_checkbox);
		// Reset before the listener is attached, so this reset writes nothing to preferences.
		remCheckBox.setChecked(false);
		remCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						preferences.edit().putBoolean(
								getString(R.string.preference_remember_password)
								, isChecked).commit();
						// Unchecking drops the stored password at once, before any login happens.
						if (!isChecked) {
							preferences.edit().remove(PREFERENCE_PASSWORD).commit();
						}
					}

				});
		Intent intent = getIntent();
		if (!INTENT_ACTION_CHANGE_USER.equals(intent.getAction())) {
			loadStoredAccount();
		} 
	}

	private void loadStoredAccount() {
		boolean isRemPassword = preferences.getBoolean(getString(R.string.preference_remember_password), false);
		CheckBox remCheckBox = (CheckBox) findViewById(R.id.rem_pwd_checkbox);
		// This setChecked fires the listener above, which writes the same flag back.
		remCheckBox.setChecked(isRemPassword);
		boolean isAutoLogin = preferences.getBoolean(getString(R.string.preference_auto_login), false);
		CheckBox autoLoginBox = (CheckBox) findViewById(R.id.auto_login_checkbox);
		autoLoginBox.setChecked(isAutoLogin);
		// Auto-login is only honoured when the password is remembered, since the fields would
		// otherwise be empty.
		if (isRemPassword) {
			userNameView.setText(preferences.getString(PREFERENCE_USER_NAME, ""));
			passwordView.setText(preferences.getString(PREFERENCE_PASSWORD, ""));
			if (isAutoLogin) {
				// Posted to the view's queue so the login starts after onCreate has finished
				// rather than inside it.
				userNameView.post(new Runnable() {
					public void run() {
						handleClickLoginBtn();
					}
				});
			}
		}
	}
	
	private void handleClickLoginBtn() {
		final String userNameString = userNameView.getText().toString();
		final String passwordsString = passwordView.getText().toString();
		// Checks run in order: network, then username, then password; the first failure shows its
		// toast and nothing is sent.
		if (!ServerProxy.isNetworkConnect(LoginActivity.this)) {
			ToastUtil.showMessageShort(LoginActivity.this, R.string.network_not_available);
		} else if (userNameString.length() == 0) {
			ToastUtil.showMessageShort(this, "用户名不能为空");
		} else if (passwordsString.length() == 0) {
			ToastUtil.showMessageShort(this, "密码不能为空");
		} else {
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						int errCode = serverProxy.login(userNameString
								, passwordsString);
						localHandler.obtainMessage(ID_LOGIN_RESULT
								, Integer.valueOf(errCode)).sendToTarget();
					} catch (Exception e) {
						// Any exception from login ends in the connection-failure toast.
						localHandler.obtainMessage(ID_OTHER_EXCEPTION, e).sendToTarget();
					}
				}
			}).start();
		}
	}

	private void launchMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// finish removes the login screen, so pressing back in MainActivity does not return here.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}

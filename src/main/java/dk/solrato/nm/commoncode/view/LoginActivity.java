/*
 * Each button validates the typed fields on the UI thread, then hands the MAPI call to an
 * AsyncTask. That task's onPostExecute reports back through the shared error label or a dialog.
 * LoginTask turns any exception into null, which differs from LoginResult.Invalid, so a lost
 * connection and wrong credentials show different messages. On success the user id and type are
 * stored before MainActivity starts and this screen finishes.
 */
package dk.solrato.nm.commoncode.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.support.DeviceId;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.LoginResult;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;

/**
 * Signs the user in through MAPI, stores the user with setAuthentication and opens the main
 * screen. Also asks MAPI for a new password for the typed user name.
 */
public class LoginActivity extends BaseActivity {

	/** The device type MAPI is told for Android devices. */
	private static final int DEVICE_TYPE_ANDROID = 1;

	/**
	 * Shown by both tasks when their call fails.
	 */
	private static final String NO_CONNECTION = "Der kunne ikke oprettes forbindelse. Prøv venligst igen.";

	/**
	 * Looked up once in onCreate and read by both click listeners.
	 */
	private EditText txtUsername;
	private EditText txtPassword;
	private TextView txtError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getSupportActionBar().setTitle("Log ind");

		txtUsername = (EditText) findViewById(R.id.login_username);
		txtPassword = (EditText) findViewById(R.id.login_password);
		txtError = (TextView) findViewById(R.id.login_error);

		findViewById(R.id.login_btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The event is pushed before validation, so presses with empty fields are counted
				// too.
				getTagManagerAnalytics().pushToDataLayer("login-side", "log ind", "", getUserType());
				String username = txtUsername.getText().toString().trim();
				// The password is not trimmed, unlike the user name, so spaces in it are kept.
				String password = txtPassword.getText().toString();
				if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))
					showError("Udfyld brugernavn og adgangskode");
				else
					new LoginTask().execute(username, password);
			}
		});

		findViewById(R.id.login_forgotpassword).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getTagManagerAnalytics().pushToDataLayer("login-side", "glemt adgangskode", "", getUserType());
				String username = txtUsername.getText().toString().trim();
				if (Strings.isNullOrEmpty(username))
					showError("Udfyld dit brugernavn");
				else
					new ForgottenPasswordTask().execute(username);
			}
		});
	}

	/**
	 * Nothing here hides the label again; later messages only replace its text.
	 */
	private void showError(String message) {
		txtError.setText(message);
		txtError.setVisibility(View.VISIBLE);
	}

	/** A null result means the call failed. */
	private class LoginTask extends AsyncTask<String, Void, LoginResult> {
		@Override
		protected LoginResult doInBackground(String... params) {
			try {
				// Constructing DeviceId first fills the static id that getDeviceId returns, as the
				// tests also rely on.
				new DeviceId(getApplicationContext());
				return ServiceWrapper.loginUser(params[0], params[1], DeviceId.getDeviceId(), DEVICE_TYPE_ANDROID);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			// Null, from an exception or from loginUser itself, is treated as no connection.
			if (result == null) {
				showError(NO_CONNECTION);
			} else if (result == LoginResult.Invalid) {
				showError("Forkert brugernavn eller adgangskode");
			} else {
				// Stored first, so the next screen can read the signed-in user.
				setAuthentication(result.getUserId(), result.getUserType());
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		}
	}

	/** MAPI answers an empty Error when the new password is on its way; null means the call failed. */
	private class ForgottenPasswordTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				return ServiceWrapper.getForgottenPassword(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (error == null) {
				showError(NO_CONNECTION);
				return;
			}
			new AlertDialog.Builder(LoginActivity.this)
					.setTitle("Glemt adgangskode")
					.setMessage(error.length() > 0 ? error : "En ny adgangskode er sendt til dig.")
					.setPositiveButton("OK", null)
					.show();
		}
	}
}

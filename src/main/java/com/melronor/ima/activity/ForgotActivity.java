/*
 * Password recovery screen. doSend checks the email, checks connectivity, then probes the server
 * on a worker thread. On success it returns to the UI thread to run RecoveryTask, which calls
 * ImaApplication.mSupport.forgotPassword. The task listener disables input while the task runs and
 * turns the result into feedback. Progress goes through the DIALOG_MODE TaskFeedback and messages
 * through ALERT_MODE. Success clears the field, and confirming its alert clears the session and
 * opens MainActivity; failure shows the message and re-enables input.
 */
package com.melronor.ima.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.async.GenericTask;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.support.FeedBackListener;
import com.melronor.ima.support.Forgot;
import com.melronor.ima.support.ForgotStatus;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.TaskAdapter;
import com.melronor.ima.support.TaskFeedback;
import com.melronor.ima.support.TaskListener;
import com.melronor.ima.support.TaskParams;
import com.melronor.ima.support.TaskResult;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotActivity extends BaseActivity {

	/**
	 * Kept so doSend can refuse a second request while this task is still running.
	 */
	private GenericTask mRecoveryTask;
	private String mEmail;
	private EditText et_email;
	public ForgotStatus forgot_response;
	private TextView TVlogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forgotpassword);
		et_email = (EditText) findViewById(R.id.recovery_mail);
		TVlogin = (TextView) findViewById(R.id.TVlogin);
		TVlogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				startActivity(new Intent(ForgotActivity.this,LoginActivity.class));
				finish();

			}
		});

	}

	private void doSend() {

		boolean flag = false;
		mEmail = et_email.getText().toString();
		boolean check = false;
		if (mRecoveryTask != null
				&& mRecoveryTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		// For an empty field check stays false, so the else branch below sets the error again with
		// the "valid email" text.
		if (TextUtils.isEmpty(mEmail)) {
			et_email.setError("Enter your email.");
		} else {
			check = true;
		}

		if (check) {
			check = isValidEmail(mEmail);

		}
		if (check) {
			// Opens the DIALOG_MODE "connecting" progress and sets flag, the only path that goes
			// on to the server probe.
			if (NetworkStatus.isInternetConnectionActive(ImaApplication.mContext)) {
				TaskFeedback
						.getInstance(TaskFeedback.DIALOG_MODE, this)
						.start(getString(R.string.connecting_to_server));
				flag = true;
			} else {
				TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, ForgotActivity.this).start(
						getString(R.string.no_internet_connection));
			}
		} else {
			et_email.setError("Enter a valid email.");
		}

		if (flag)
			if (check) {
				// The server probe runs on its own thread; every UI change after it is posted back
				// with runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (NetworkStatus.isServerActive(ImaApplication.mContext)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TaskFeedback
											.getInstance(
													TaskFeedback.DIALOG_MODE,
													ForgotActivity.this).update(
													"Loading ...");

									mRecoveryTask = new RecoveryTask();
									mRecoveryTask
											.setListener(mRecoveryTaskListener);

									TaskParams params = new TaskParams();
									// The "forgot_pass" key must match the one RecoveryTask reads
									// from params[0].
									params.put("forgot_pass", new Forgot(
											mEmail));
									mRecoveryTask.execute(params);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Closes the "connecting" dialog (DIALOG_MODE) before showing
									// the error in the ALERT_MODE dialog.
									TaskFeedback.getInstance(
											TaskFeedback.DIALOG_MODE,
											ForgotActivity.this).failed("");
									TaskFeedback.getInstance(
											TaskFeedback.ALERT_MODE,
											ForgotActivity.this).start(
											getString(R.string.connecting_to_server_error));
								}
							});

						}
					}
				}).start();
			}

	}

	public static boolean isValidEmail(String email) {

		boolean isValid = false;

		try {
			String expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(email);
			if (matcher.matches()) {
				isValid = true;
			}

		} catch (Exception e) {
			LogUtils.e("Exception", e.getMessage());
		}
		return isValid;

	}

	public void forgotPassword(View v) {
		doSend();
	}

	/**
	 * Closes the progress dialog, shows the message as an alert and re-enables the field and send
	 * image.
	 */
	private void onRecoveryFailure(String msg) {
		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE,
				ForgotActivity.this).failed(msg);
		TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, ForgotActivity.this)
				.start(msg);
		enableRecovery();
	}

	/**
	 * Input is not re-enabled here; only confirming the alert moves on, and cancelling it does
	 * nothing.
	 */
	private void onRecoverySuccess(String msg) {
		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE,
				ForgotActivity.this).success("");
		et_email.setText("");
		TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, ForgotActivity.this)
		.setListener(new FeedBackListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(ForgotActivity.this, MainActivity.class);
				ImaApplication.clearSession();
				startActivity(intent);
				finish();

			}

			@Override
			public void onCancel() {

			}
		}).start(msg);

	}

	private void onRecoveryBegin() {
		disableRecovery();

	}

	/**
	 * Called from the listener's onPreExecute, so the field and send image are locked before the
	 * task works.
	 */
	private void disableRecovery() {
		EditText email = (EditText) findViewById(R.id.recovery_mail);
		email.setEnabled(false);
		((ImageView) findViewById(R.id.forgot_send)).setEnabled(false);

	}

	private void enableRecovery() {
		EditText et_email = (EditText) findViewById(R.id.recovery_mail);
		et_email.setEnabled(true);
		((ImageView) findViewById(R.id.forgot_send)).setEnabled(true);
	}

	private class RecoveryTask extends GenericTask {

		/**
		 * Default failure text, replaced on each path through _doInBackground.
		 */
		private String msg = getString(R.string.recovery_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams param = params[0];
			JSONObject mObject = null;
			try {
				Forgot forgot = (Forgot) param.get("forgot_pass");
				// mObject is assigned only when forgotPassword returns, so inside the
				// HttpException handler it is still null and msg becomes the network error text.
				mObject = ImaApplication.mSupport.forgotPassword(forgot);
			} catch (HttpException e) {
				try {
					if (mObject != null)
						msg = mObject.getString("return_message");
					else
						msg = getString(R.string.login_status_network_or_connection_error);

					// The listener's onProgressUpdate ignores this; the user sees msg through
					// onPostExecute.
					publishProgress(msg);
					return TaskResult.FAILED;
				} catch (JSONException e1) {
					LogUtils.e("Exception", e1.getMessage());
				}
			} catch (JSONException e1) {
				LogUtils.e("Exception", e1.getMessage());
			}

			try {
				if (mObject != null) {
					// return_status is compared as text, ignoring case: only "false" fails, and
					// any other value, such as "true", counts as success with return_message as
					// the text.
					if (mObject.getString("return_status").equalsIgnoreCase(
							"false")) {
						msg = mObject.getString("return_message");
						return TaskResult.FAILED;
					} else
						msg = mObject.getString("return_message");
				} else {
					// Reached when forgotPassword threw a JSONException, since mObject was never
					// assigned.
					msg = getString(R.string.login_status_try_again);
					return TaskResult.FAILED;
				}
			} catch (JSONException e) {
				// A reply that lacks a key is a failure, shown with the message it had.
				LogUtils.e("Exception", e.getMessage());
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Attached only to RecoveryTask instances in doSend, so the casts in onPostExecute hold.
	 */
	private TaskListener mRecoveryTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "Login";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			onRecoveryBegin();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Any result other than OK, including FAILED from every early return, goes to the
			// failure path.
			if (result == TaskResult.OK) {

				onRecoverySuccess(((RecoveryTask) task).getMsg());

			} else {
				onRecoveryFailure(((RecoveryTask) task).getMsg());
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

	};

}

/*
 * Validates the three password fields on the UI thread, then checks connectivity. A worker thread
 * checks the server, and the ResetTask is then started back on the UI thread. The task's listener
 * disables the form when it starts; when it ends, the listener calls onResetFailure or
 * onResetSuccess with the task's message. The progress dialog opened before the server check is
 * closed on every outcome: server down, task failure or success. The passwords read in doReset are
 * kept in fields that the request builder and onResetSuccess read later.
 */
package com.melronor.ima.activity;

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
import com.melronor.ima.http.ResponseException;
import com.melronor.ima.support.FeedBackListener;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.PasswordReset;
import com.melronor.ima.support.PasswordResetResponse;
import com.melronor.ima.support.TaskAdapter;
import com.melronor.ima.support.TaskFeedback;
import com.melronor.ima.support.TaskListener;
import com.melronor.ima.support.TaskParams;
import com.melronor.ima.support.TaskResult;
import com.windsonline.ima.R;

/**
 * The change-password screen: the old password is checked against the stored one, then the new one
 * is sent with GET_API_RESETPASS. Success shows the server's message and closes the screen.
 */
public class ResetActivity extends BaseActivity {

	/**
	 * Null until the first attempt reaches the server; each attempt after that replaces it with a
	 * new task.
	 */
	private GenericTask mResetTask;
	private EditText et_old_password, et_new_password, et_confirm_password;
	/**
	 * Kept as fields because the request is built and the new password stored after doReset has
	 * returned.
	 */
	private String mOldPassword, mNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_password);
		et_old_password = (EditText) findViewById(R.id.old_password);
		et_new_password = (EditText) findViewById(R.id.new_password);
		et_confirm_password = (EditText) findViewById(R.id.confirm_password);
		TextView TVback = (TextView) findViewById(R.id.TVback);
		TVback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Click handler named from the layout.
	 */
	public void resetPassword(View v) {
		doReset();
	}

	private void doReset() {
		// A second tap while a reset task is running is ignored.
		if (mResetTask != null
				&& mResetTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		mOldPassword = et_old_password.getText().toString();
		mNewPassword = et_new_password.getText().toString();
		String confirmPassword = et_confirm_password.getText().toString();

		// Every field is checked before returning, so one tap marks all invalid fields at once.
		boolean check = true;
		if (TextUtils.isEmpty(mOldPassword)) {
			et_old_password.setError("Enter your old password.");
			check = false;
		} else if (ImaApplication.mSupport.isWrongPassword(mOldPassword)) {
			// isWrongPassword returns true when the password differs from the stored one.
			et_old_password.setError("Old password is incorrect.");
			check = false;
		}
		// Any non-empty new password passes here, including one equal to the old.
		if (TextUtils.isEmpty(mNewPassword)) {
			et_new_password.setError("Enter a new password.");
			check = false;
		}
		if (TextUtils.isEmpty(confirmPassword)) {
			et_confirm_password.setError("Confirm the new password.");
			check = false;
		} else if (!confirmPassword.equals(mNewPassword)) {
			et_confirm_password.setError("Passwords do not match.");
			check = false;
		}
		if (!check) {
			return;
		}

		// Checked before the dialog opens, so this path leaves no dialog to close.
		if (!NetworkStatus.isInternetConnectionActive(ImaApplication.mContext)) {
			TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, ResetActivity.this).start(
					getString(R.string.no_internet_connection));
			return;
		}
		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, this).start(
				getString(R.string.connecting_to_server));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The server check blocks, so it runs here; the task is started on the UI thread.
				if (NetworkStatus.isServerActive(ImaApplication.mContext)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, ResetActivity.this)
									.update("Loading ...");

							// A fresh task each time, since an AsyncTask can be executed only
							// once.
							mResetTask = new ResetTask();
							mResetTask.setListener(mResetTaskListener);

							TaskParams params = new TaskParams();
							// An absent user_id is sent as an empty string.
							params.put("reset_pass", new PasswordReset(
									ImaApplication.mPref.getString("user_id", ""),
									mOldPassword, mNewPassword));
							// execute runs onPreExecute first, so the listener disables the form
							// before the request goes out.
							mResetTask.execute(params);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, ResetActivity.this).failed("");
							TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, ResetActivity.this).start(
									getString(R.string.connecting_to_server_error));
						}
					});
				}
			}
		}).start();
	}

	private void onResetBegin() {
		setResetEnabled(false);
	}

	/**
	 * Re-enables the form so the user can try again.
	 */
	private void onResetFailure(String msg) {
		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, ResetActivity.this).failed(msg);
		TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, ResetActivity.this).start(msg);
		setResetEnabled(true);
	}

	/**
	 * The form stays disabled here; the screen closes only when the alert is clicked, as onCancel
	 * does nothing.
	 */
	private void onResetSuccess(String msg) {
		// The stored password becomes the new one, so later checks and a restart use it.
		ImaApplication.mPref.edit().putString("password", mNewPassword).commit();
		ImaApplication.mSupport.setCredentials(
				ImaApplication.mPref.getString("user_name", ""), mNewPassword);

		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, ResetActivity.this).success("");
		TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, ResetActivity.this)
				.setListener(new FeedBackListener() {
					@Override
					public void onClick() {
						finish();
					}

					@Override
					public void onCancel() {
					}
				}).start(msg);
	}

	private void setResetEnabled(boolean enabled) {
		et_old_password.setEnabled(enabled);
		et_new_password.setEnabled(enabled);
		et_confirm_password.setEnabled(enabled);
		((ImageView) findViewById(R.id.reset_send)).setEnabled(enabled);
	}

	private class ResetTask extends GenericTask {

		/**
		 * Stays the reply when the response or its status is null.
		 */
		private String msg = getString(R.string.login_status_try_again);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// The key matches the one doReset puts in the params.
			PasswordReset reset = (PasswordReset) params[0].get("reset_pass");
			PasswordResetResponse response;
			try {
				response = ImaApplication.mSupport.resetPassword(reset);
			} catch (ResponseException e) {
				msg = getString(R.string.auth_failed);
				return TaskResult.FAILED;
			} catch (HttpException e) {
				msg = getString(R.string.login_status_network_or_connection_error);
				return TaskResult.FAILED;
			}
			if (response == null || response.getResetpwdSts() == null) {
				return TaskResult.FAILED;
			}
			// A server message replaces the default even on failure, so failure alerts show the
			// server's text.
			if (response.getResetpwdMsg() != null) {
				msg = response.getResetpwdMsg();
			}
			// Only a return_status of "false" counts as failure, as on the other screens.
			if (response.getResetpwdSts().equalsIgnoreCase("false")) {
				// Case is ignored, so "FALSE" fails too, while "0" or "true" passes.
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	private TaskListener mResetTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "Reset";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			onResetBegin();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// The cast holds because this listener is set only on ResetTask instances.
				onResetSuccess(((ResetTask) task).getMsg());
			} else {
				onResetFailure(((ResetTask) task).getMsg());
			}
		}
	};

}

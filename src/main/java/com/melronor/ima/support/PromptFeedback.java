/*
 * Shows a modal prompt as task feedback. start opens the dialog and routes its OK and Cancel
 * buttons to the listener. cancel, success and failed dismiss it, and failed also shows a long
 * toast with the message.
 */
package com.melronor.ima.support;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.windsonline.ima.R;

class PromptFeedback extends TaskFeedback {

	private Dialog _dialog = null;
	/**
	 * Lazily created single instance shared by all getInstance callers.
	 */
	private static PromptFeedback _instance = null;
	private FeedBackListener listener;

	/**
	 * Returns the shared instance, which is the same object only when this one came from
	 * getInstance.
	 */
	@Override
	public TaskFeedback setListener(FeedBackListener FL) {
		listener = FL;
		return _instance;
	}

	public static PromptFeedback getInstance() {

		if (_instance == null) {
			_instance = new PromptFeedback();
		}
		return _instance;
	}

	@Override
	public void cancel() {
		if (_dialog != null) {
			_dialog.dismiss();
		}
	}

	@Override
	public void failed(String message) {
		if (_dialog != null) {
			_dialog.dismiss();
		}
		Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds a fresh non-cancelable, untitled dialog on each call and overwrites _dialog, so only
	 * the latest dialog can be dismissed by the other methods. The listener must be set before
	 * either button is tapped, and the buttons themselves do not dismiss the dialog.
	 */
	@Override
	public void start(String message) {
		_dialog = new Dialog(_context);
		_dialog.setCancelable(false);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(R.layout.custom_prompt);
		TextView title = _dialog
				.findViewById(R.id.txt_Message);
		title.setText(message);
		Button btnOk = _dialog.findViewById(R.id.button_Ok);
		Button btnCl = _dialog.findViewById(R.id.button_cancel);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick();
			}
		});
		btnCl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});
		_dialog.show();
	}

	@Override
	public void success(String message) {
		if (_dialog != null) {
			_dialog.dismiss();
		}
	}
}

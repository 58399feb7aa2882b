/*
 * Picks one of three feedback singletons by mode and gives it the caller's context. The static
 * _instance is shared, so the latest getInstance call decides what setListener returns. The base
 * progress and result hooks do nothing.
 */
package com.melronor.ima.support;

import android.content.Context;

public abstract class TaskFeedback {
	protected Context _context;
	private static FeedBackListener listener;
	private static TaskFeedback _instance;

	public static final int DIALOG_MODE = 1;
	public static final int ALERT_MODE = 2;
	public static final int PROMT_MODE = 3;

	/**
	 * A mode other than the three constants leaves _instance as chosen by an earlier call, and
	 * that instance gets the new context.
	 */
	public static TaskFeedback getInstance(int mode, Context ctx) {
		switch (mode) {
		case DIALOG_MODE:
			_instance = DialogFeedback.getInstance();
			break;
		case ALERT_MODE:
			_instance = AlertFeedback.getInstance();
			break;
		case PROMT_MODE:
			_instance = PromptFeedback.getInstance();
			break;
		default:
			break;
		}
		_instance.setContext(ctx);
		return _instance;
	}

	protected void setContext(Context ctx) {
		_context = ctx;
	}

	public Context getContext() {
		return _context;
	}

	public TaskFeedback setListener(FeedBackListener lis) {
		return _instance;
	}

	public void start(String msg) {

	}

	public void update(String msg) {

	}

	/**
	 * Passes an empty message, so overriding success(String) covers both forms.
	 */
	public void success() {
		success("");
	};

	public void success(String msg) {

	}

	public void cancel() {

	}

	public void failed(String msg) {

	}

	public void showProgress(int percentage) {

	}
}

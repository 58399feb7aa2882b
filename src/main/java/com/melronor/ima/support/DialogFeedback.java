/*
 * Reports a task's progress with one shared, non-cancelable, indeterminate progress dialog
 * obtained through getInstance. start shows the dialog with the message, update replaces its text,
 * and success, failed and cancel dismiss it.
 */
package com.melronor.ima.support;

import android.app.ProgressDialog;

class DialogFeedback extends TaskFeedback {

    private static DialogFeedback _instance;

    private ProgressDialog _dialog = null;

    public static DialogFeedback getInstance() {
        if (_instance == null)
            _instance = new DialogFeedback();
        return _instance;
    }

    @Override
    public void cancel() {
        // These null checks let the calls come before any start without failing.
        if (_dialog != null)
            _dialog.dismiss();
    }

    @Override
    public void failed(String message) {
        if (_dialog != null)
            _dialog.dismiss();
    }

    @Override
    public void start(String message) {
        _dialog = ProgressDialog.show(_context, "", message, true);
        _dialog.setCancelable(false);
    }

    @Override
    public void success(String message) {

        if (_dialog != null)
            _dialog.dismiss();
    }

    @Override
    public void update(String message) {

        if (_dialog != null)
            _dialog.setMessage(message);
    }
}

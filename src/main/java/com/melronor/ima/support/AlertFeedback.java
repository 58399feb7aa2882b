/*
 * Shows a one-button alert through one shared instance obtained from getInstance. start builds a
 * fresh untitled, non-cancelable dialog from the custom_alert_new layout, puts the message in it
 * and shows it. Pressing OK closes that dialog and then calls the listener set through
 * setListener. cancel and failed dismiss the most recently started dialog, if there is one.
 */
package com.melronor.ima.support;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.windsonline.ima.R;

class AlertFeedback extends TaskFeedback {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AlertFeedback _instance;

    private Dialog _dialog = null;

    private FeedBackListener listener;

    @Override
    public TaskFeedback setListener(FeedBackListener listener) {
        this.listener = listener;
        // The listener is read only when OK is pressed, so a listener set after start still
        // applies to the open dialog.
        return _instance;
    }

    public static AlertFeedback getInstance() {
        if (_instance == null)
            _instance = new AlertFeedback();
        return _instance;
    }

    @Override
    public void start(String message) {

        _dialog = new Dialog(_context);
        // The click handler closes this captured dialog, so a later start that replaces _dialog
        // does not change which dialog this handler closes.
        final Dialog dialog = _dialog;
        _dialog.setCancelable(false);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(R.layout.custom_alert_new);

        TextView textView = _dialog.findViewById(R.id.txt_Message);
        textView.setText(message);

        Button button_ok = _dialog.findViewById(R.id.button_Ok);
        button_ok.setText("OK");
        button_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This button's own dialog is closed before the listener runs, so the listener sees
                // it already gone; onCancel() is never called from here.
                dialog.cancel();
                if (listener != null)
                    listener.onClick();
            }
        });
        _dialog.show();
    }

    @Override
    public void cancel() {
        // This check lets cancel or failed run before any start without failing.
        if (_dialog != null) {
            _dialog.dismiss();
        }
    }

    @Override
    public void failed(String message) {
        if (_dialog != null) {
            _dialog.dismiss();
        }
    }
}

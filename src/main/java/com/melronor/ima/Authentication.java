/*
 * Shows a title-less alert saying authentication failed and, when its OK button is pressed, logs
 * the user out, opens the login screen and ends the process. The Activity passed to the
 * constructor both hosts the dialog and is finished on logout.
 */
package com.melronor.ima;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melronor.ima.activity.LoginActivity;
import com.windsonline.ima.R;

/**
 * Logs the user out of the application when the session is invalid.
 */

public class Authentication {
    private Activity mContext;
    private Dialog dialogue;

    public Authentication(Activity context) {
        this.mContext = context;
    }

    public void showView() {

        dialogue = new Dialog(mContext);
        dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogue.setContentView(R.layout.custom_alert_new);
        // set up text

        Button button = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView message = (TextView) dialogue.findViewById(R.id.txt_Message);

        message.setText(mContext.getResources().getString(R.string.auth_failed));
        dialogue.show();
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialogue.cancel();
                // Stored credentials, token and territory are wiped before the login screen is
                // started, so LoginActivity finds no session to restore. System.exit then ends the
                // process after the start request has been made.
                ImaApplication.clearSession();
                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
                mContext.finish();
                System.exit(0);
            }
        });
    }

}

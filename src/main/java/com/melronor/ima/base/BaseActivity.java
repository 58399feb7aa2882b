/*
 * Base for activities that tracks in static fields whether an activity is in the foreground and
 * the last created context. It offers a login check that opens LoginActivity and finishes when
 * ImaSupport reports no login. It also shows a dialog that offers to start a forced sync through
 * UpdateSqliteDbFromServer. isVisible turns true in onCreate and onResume and false on pause,
 * destroy and window detach. mContext is replaced on each onCreate, so the static dialog uses the
 * activity created last.
 */
package com.melronor.ima.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.LoginActivity;
import com.melronor.ima.offline_online_synck.UpdateSqliteDbFromServer;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

public class BaseActivity extends FragmentActivity implements UpdateSqliteDbFromServer.SynckCompletListnerFromBaseActivity {
    private static final String TAG = "AppBaseActivity";

    /**
     * Static and shared by all subclasses, so it reflects whichever activity's lifecycle call ran
     * last.
     */
    public static boolean isVisible = false;
    private static Dialog dialgueForceSynck;
    private static Dialog _dialog;
    /**
     * Static so the static dialog methods can build views; each onCreate replaces it.
     */
    static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isVisible = true;
        mContext = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isVisible = false;
    }

    /**
     * Returns false after handleLoggedOut has already opened login and finished, so a caller can
     * stop its setup.
     */
    protected boolean _onCreate() {
        boolean loggedIn = checkIsLogedIn();
        if (!loggedIn){
            return false;//stop execution
        }
        return true;
    }

    protected boolean checkIsLogedIn() {
        boolean isLoggedIn = getImaSupport().isLoggedIn();
        if (!isLoggedIn) {
            handleLoggedOut();
            return false;
        }

        return true;
    }

    protected void handleLoggedOut() {
        // Login starts before finish so the user lands on it rather than on the previous screen.
        showLogin();
        finish();
    }

    private void showLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private ImaSupport getImaSupport() {
        return ImaApplication.mSupport;
    }

    /**
     * The dialog is built once and can't be cancelled by back or outside taps; both buttons null
     * it after dismissing, so the next call builds a new one with the current mContext.
     */
    public static void showAlertForOfflineSynck() {

        if (dialgueForceSynck == null) {
            dialgueForceSynck = new Dialog(mContext);
            dialgueForceSynck.setCancelable(false);
            dialgueForceSynck .requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialgueForceSynck.setContentView(R.layout.custom_alert);
        }

        dialgueForceSynck.show();

        TextView txt_Message = (TextView) dialgueForceSynck.findViewById(R.id.text_subject);
        Button button_Ok = (Button) dialgueForceSynck.findViewById(R.id.but_ok);
        Button button_Cancel = (Button) dialgueForceSynck.findViewById(R.id.but_cancel);
        button_Ok.setText(mContext.getString(R.string.ok));
        button_Cancel.setText(mContext.getString(R.string.later));
        txt_Message.setText(mContext.getString(R.string.do_you_want_force_synck));
        button_Ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialgueForceSynck.dismiss();
                startForceSync();
                dialgueForceSynck=null;
            }
        });
        button_Cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialgueForceSynck.dismiss();
                dialgueForceSynck=null;
            }
        });

    }

    /**
     * Exceptions thrown while starting the sync are logged and not rethrown.
     */
    private static void startForceSync() {
        try {
            new UpdateSqliteDbFromServer(mContext).execute();
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
    }

    @Override
    public void onSynckCompletListnerFromBaseActivity() {

    }


}

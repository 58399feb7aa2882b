/*
 * Runs a territory and HCE refresh off the main thread, shows a progress dialog while the app is
 * in the foreground, and tells the caller when the work ends. The constructor stores one
 * completion listener. onPreExecute builds and shows the dialog, and doInBackground calls the two
 * ImaApplication fetches and publishes stage codes. onProgressUpdate turns those codes into dialog
 * text, and onPostExecute dismisses the dialog and fires the listener. The dialog and its TextView
 * are shared state: if the app is not in the foreground when the task starts, both stay null and
 * every text update is skipped.
 */
package com.melronor.ima.offline_online_synck;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.ForceSynckActivity;
import com.melronor.ima.activity.LoginActivity;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.List;

import org.json.JSONException;

public class UpdateSqliteDbFromServer extends AsyncTask<String, Integer, String> {
    /**
     * Serves as the context for building the dialog, for reading string resources and for the
     * foreground check.
     */
    Context mBaseActivity;
    private Dialog _dialog = null;

    private TextView TVloading;

    /**
     * Each constructor sets exactly one of these three listeners and leaves the other two null, so
     * onPostExecute notifies only the object that started the task.
     */
    SynckCompletListnerFromBaseActivity mSynckCompletListnerFromBaseActivity;
    SynckCompletListnerFromForceSynck mSynckCompletListnerFromForceSynck;
    SynckCompletListnerFromLogin mSynckCompletListnerFromLogin;


    public UpdateSqliteDbFromServer(BaseActivity mBaseActivity) {
        this.mBaseActivity = mBaseActivity;
        this.mSynckCompletListnerFromBaseActivity = mBaseActivity;
    }

    public UpdateSqliteDbFromServer(ForceSynckActivity mBaseActivity) {
        this.mBaseActivity = mBaseActivity;
        this.mSynckCompletListnerFromForceSynck = mBaseActivity;
    }
    /**
     * The context must implement SynckCompletListnerFromBaseActivity, or the cast throws
     * ClassCastException when the task is constructed.
     */
    public UpdateSqliteDbFromServer(Context mBaseActivity) {
        this.mBaseActivity = mBaseActivity;
        this.mSynckCompletListnerFromBaseActivity = (SynckCompletListnerFromBaseActivity)mBaseActivity;
    }

    public UpdateSqliteDbFromServer(LoginActivity mBaseActivity) {
        this.mBaseActivity = mBaseActivity;
        this.mSynckCompletListnerFromLogin = mBaseActivity;
    }

    public interface SynckCompletListnerFromBaseActivity {
        void onSynckCompletListnerFromBaseActivity();
    }

    public interface SynckCompletListnerFromForceSynck {
        void onSynckCompletListnerFromForceSynckCompleted();
    }

    public interface SynckCompletListnerFromLogin {
        void SynckCompletListnerFromLoginCompleted();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is only built in the foreground; started in the background, _dialog and
        // TVloading stay null for the whole run.
        if (isAppOnForeground(mBaseActivity)) {

            if (_dialog == null) {
                _dialog = new Dialog(mBaseActivity);
                _dialog.setCancelable(false);
                _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                _dialog.setContentView(R.layout.dialouge_progress);
                TVloading = (TextView) _dialog.findViewById(R.id.TVloading);
            }
            if (TVloading != null) {
                // Code 3 selects the generic loading text in onProgressUpdate.
                publishProgress(3);    //    - loading text
            }
            if (!_dialog.isShowing()) {
                _dialog.show();
            }

        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Stage 1 is published before any fetch, so the territory text is up while getMyTerritory
        // runs.
        publishProgress(1);   //    - downloading territories text
        // Any exception is logged and swallowed; if getMyTerritory throws, the HCE fetch is
        // skipped, but the task still ends normally and onPostExecute still notifies the listener.
        try {
            ImaApplication.getMyTerritory();
            if (isAppOnForeground(mBaseActivity) && TVloading != null) {
                publishProgress(2);   //    - downloading HCE text
            }
            ImaApplication.fetchTerritoryAndHceUpdateAvailable();
        } catch (HttpException e) {
            LogUtils.e("Exception", e.getMessage());
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }


        // The result is always null, so the listener learns only that the task finished, not
        // whether the fetches succeeded.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);


        if (isAppOnForeground(mBaseActivity)) {

            if (TVloading != null) {
                // Codes map to text as 1 territory, 2 HCE, 3 loading and 4 updated; any other
                // value falls back to the HCE text.
                if (values[0] == 1) {
                    TVloading.setText(mBaseActivity.getString(R.string.downloading_terrirtory));
                } else if (values[0] == 2) {
                    TVloading.setText(mBaseActivity.getString(R.string.downloading_hce));
                } else if (values[0] == 3) {
                    TVloading.setText(mBaseActivity.getString(R.string.loading));
                } else if (values[0] == 4) {
                    TVloading.setText(mBaseActivity.getString(R.string.updated));
                } else {
                    TVloading.setText(mBaseActivity.getString(R.string.downloading_hce));
                }
            }


        }

    }

    @Override
    protected void onPostExecute(String hcelist) {
        super.onPostExecute(hcelist);

        if (isAppOnForeground(mBaseActivity)) {
            if (TVloading != null) {
                LogUtils.e("sqlite_update", "forcesynck SynckCompletListnerFromLoginCompleted");
            }
        }

        // The dialog is dismissed whether or not the app is in the foreground.
        if (_dialog != null) {
            if (_dialog.isShowing()) {
                _dialog.dismiss();
            }
        }

        // Checked in the order login, force sync, base activity; since only one listener is ever
        // set, only one callback fires.
        if (mSynckCompletListnerFromLogin != null) {
            mSynckCompletListnerFromLogin.SynckCompletListnerFromLoginCompleted();
        }
        if (mSynckCompletListnerFromForceSynck != null) {
            mSynckCompletListnerFromForceSynck.onSynckCompletListnerFromForceSynckCompleted();
        }

        if (mSynckCompletListnerFromBaseActivity != null) {
            mSynckCompletListnerFromBaseActivity.onSynckCompletListnerFromBaseActivity();
        }


    }




    /**
     * Looks for a running process named like this app's package with foreground importance; a null
     * process list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context) {
        // True when this app's process is currently in the foreground.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}

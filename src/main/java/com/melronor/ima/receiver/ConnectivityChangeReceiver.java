/*
 * Responds to each broadcast by checking connectivity after a delay. Once online with a logged-in
 * user, it either uploads pending offline data or opens ForceSynckActivity. onReceive hands off to
 * startSync, which posts one Runnable on a shared Handler. That Runnable reads the offline tables
 * and starts UpdateCollectionAsynckTask when anything is pending. Otherwise it launches the
 * force-sync screen when the SQLite update is not done, the app is in the foreground and the
 * screen is not marked visible. While offline it clears the visible flag in ImaApplication and
 * reposts itself.
 */
package com.melronor.ima.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.ForceSynckActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.offline_online_synck.UpdateCollectionAsynckTask;
import com.melronor.ima.support.CollectionResponse;
import com.melronor.ima.support.Loc;
import com.melronor.ima.support.OfflineCollectionDetails;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.List;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    protected CollectionResponse response;
    private List<OfflineCollectionDetails> collections;
    /**
     * Counts offline retries for this receiver instance; it is never reset, so the cap covers
     * every broadcast this instance handles.
     */
    int count = 0;
    /**
     * Created lazily on the thread that first calls startSync, so every posted check runs on that
     * thread's looper.
     */
    Handler mHandler = null;


    @Override
    public void onReceive(final Context context, Intent intent) {
        startSync(context);
    }


    private void startSync(final Context context) {


        if (mHandler == null) {
            mHandler = new Handler();
        }

        // The first check waits 4000 ms, giving a new connection time to come up before it is
        // tested.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null) { // fall back to the Wi-Fi network info
                    activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                }
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();


                LogUtils.v("connect_status", "connectd " + isConnected);

                if (isConnected) {


                    if (ImaApplication.mSupport.isLoggedIn()) {


                        ImaDatabase database = new ImaDatabase(context);
                        collections = database.readOfflineHces();

                        List<Loc> location   = database.readOfflineLocation();

                        // Pending uploads come first; the force-sync screen is only considered
                        // when both offline lists are empty.
                        if (collections.size() > 0 || location.size() > 0) {
                            Toast.makeText(context, R.string.syncing, Toast.LENGTH_LONG).show();
                            new UpdateCollectionAsynckTask(context).execute();
                        }else {


                            if (!ImaApplication.getSqliteUpdateStatus() && isAppOnForeground(context) && !ImaApplication.getForceSynckActivityVisibleStatus()) {
                                Intent intent = new Intent(context, ForceSynckActivity.class);
                                // The flags are added together. Starting an activity from a
                                // receiver's context requires FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                // Marking the screen visible stops later broadcasts from launching
                                // it again until a loss of connection clears the flag.
                                ImaApplication.setForceSynckActivityVisibleStatus(true);
                            }

                        }

                    }


                } else {
                    ImaApplication.setForceSynckActivityVisibleStatus(false);
                    // Reposting this same Runnable repeats the whole check every 5000 ms. With
                    // count starting at 0, at most 10 retries run, so a fresh receiver stops
                    // checking about 4 + 10 × 5 = 54 seconds after its first broadcast.
                    if (count < 10) {
                        try {
                            LogUtils.v("Count of internet connection status failure ", "" + count);
                            mHandler.postDelayed(this, 5000);
                            count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 4000);


    }


    /**
     * Same test as in UpdateSqliteDbFromServer: a process with foreground importance whose name
     * equals the package name; a null process list means not in the foreground.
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

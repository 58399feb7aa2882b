/*
 * The login screen reads the username and password, checks local connectivity and then server
 * reachability on a worker thread, and only then starts LoginTask. LoginTask is a GenericTask
 * whose listener, mLoginTaskListener, drives a TaskFeedback progress dialog. In the background the
 * task authenticates with a device identifier and saves the credentials and user type to default
 * shared preferences. It then uploads offline collections and locations queued in ImaDatabase, and
 * for "COLL" users it also refreshes server time, vehicles and color codes (with downloaded bin
 * images) and resets some local tables. On success, "COLL" users either run
 * UpdateSqliteDbFromServer, whose completion callback opens MainActivity, or go straight to
 * MainActivity; other users open BagWebVewUserMainActivity. READ_PHONE_STATE is requested on
 * creation and asked for again through an explanation dialog each time it is denied.
 */
package com.melronor.ima.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.async.GenericTask;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.http.ResponseException;
import com.melronor.ima.offline_online_synck.UpdateSqliteDbFromServer;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.pojo.VehicleList;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.CollectionNew;
import com.melronor.ima.support.CollectionResponse;
import com.melronor.ima.support.Configuration;
import com.melronor.ima.support.FeedBackListener;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.Loc;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.OfflineCollectionDetails;
import com.melronor.ima.support.ServerTime;
import com.melronor.ima.support.TaskAdapter;
import com.melronor.ima.support.TaskFeedback;
import com.melronor.ima.support.TaskListener;
import com.melronor.ima.support.TaskParams;
import com.melronor.ima.support.TaskResult;
import com.melronor.ima.support.User;
import com.melronor.ima.util.GetDeviceId;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the login-sync callback so that UpdateSqliteDbFromServer, started here with this
 * activity, can hand control back once its database refresh is done.
 */
public class LoginActivity extends BaseActivity implements UpdateSqliteDbFromServer.SynckCompletListnerFromLogin {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * it only needs to differ from other request codes this activity uses.
     */
    private static final int MY_PERMISSIONS_REQUESTM_READ_PHONE_STATE = 7;
    /**
     * Trimmed credentials captured by doLogin; the task saves them to preferences and
     * startMainActivity hands them to setCredentials, so they must stay unchanged until login
     * finishes.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Written on the task's background thread by the login call and left as is when that call
     * throws; onPostExecute and the HttpException handler read it.
     */
    private User mUser;
    /**
     * Kept so doLogin can ignore repeat taps while a login runs and onDestroy can cancel it.
     */
    private GenericTask mLoginTask;
    private boolean isLogedIn;
    private SharedPreferences mPreferences;
    /**
     * Built lazily and reused, so repeated calls update one dialog instead of stacking new ones.
     */
    Dialog dialogue;
    /**
     * Reset to null after either button is pressed, so the next showAlertForOfflineSynckL call
     * builds a fresh dialog.
     */
    private Dialog dialgueForceSynck = null;
    Dialog DialoguePermission = null;

    private String TAG = LoginActivity.class.getSimpleName();

    /**
     * Maps the login task's lifecycle onto the UI: inputs are disabled at start, each published
     * string becomes the dialog text, and the result picks success or failure handling.
     */
    private TaskListener mLoginTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            onLoginBegin();
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
            updateProgress((String) param);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                onLoginSuccess();
            } else {
                // The cast holds because this listener is attached only to LoginTask instances in
                // this class; getMsg supplies the text chosen in _doInBackground.
                onLoginFailure(((LoginTask) task).getMsg());
            }
        }

        @Override
        public String getName() {
            return "Login";
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resizes the layout when the soft keyboard opens, so the fields and submit control stay
        // reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_login_new);
        EditText editText = (EditText) findViewById(R.id.login_pass_word);
        // Sets the default typeface and then masks the characters, so the password shows in the
        // same font as the username field.
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(new PasswordTransformationMethod());
        try {
            // Defaults to false when the launching intent has no extra; only onBackPressed reads
            // this flag.
            isLogedIn = getIntent().getBooleanExtra("isLogedIn", false);
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());

        }
        int permissionCheckReade = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        // Nothing happens when the permission is already granted; otherwise the explanation dialog
        // is shown if the platform asks for a rationale, else the system prompt is shown directly.
        if (permissionCheckReade != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                // Explain why the permission is needed before asking again.
                showPermissionDialogueForDeviceId();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUESTM_READ_PHONE_STATE);
            }
        }

    }


    /**
     * Shows a single-button message dialog and replaces its text on each call; the OK handler is
     * bound again each time and only cancels the dialog.
     */
    private void showDialogue(String message) {
        if (dialogue == null) {
            dialogue = new Dialog(this);
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        Button buttonSubmit = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView textView = (TextView) dialogue.findViewById(R.id.txt_Message);
        textView.setText(message);
        if (!dialogue.isShowing())
            dialogue.show();

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogue.cancel();
            }
        });

    }

    /**
     * Builds the explanation dialog once, 800 pixels wide and centered; later calls only refresh
     * its texts and handlers. OK asks for the permission again, Cancel just closes it.
     */
    private void showPermissionDialogueForDeviceId() {
        if (DialoguePermission == null) {
            DialoguePermission = new Dialog(this);
            DialoguePermission.requestWindowFeature(Window.FEATURE_NO_TITLE);
            DialoguePermission.getWindow().setGravity(Gravity.CENTER);
            DialoguePermission.setContentView(R.layout.dialogue_message_with_positive_and_negative_button);
            DialoguePermission.getWindow().setLayout(800, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }


        TextView tvTitile = (TextView) DialoguePermission.findViewById(R.id.TVtitle);
        TextView tvMessage = (TextView) DialoguePermission.findViewById(R.id.TVmessage);

        Button buttonCancel = (Button) DialoguePermission.findViewById(R.id.BTNclose);
        Button buttonOk = (Button) DialoguePermission.findViewById(R.id.BTNok);


        buttonCancel.setVisibility(View.VISIBLE);
        buttonOk.setText(getString(R.string.ok));
        tvTitile.setText("Phone State");
        tvMessage.setText("Please enable permission for accessing phone state");

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialoguePermission.dismiss();
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUESTM_READ_PHONE_STATE);


            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialoguePermission.dismiss();

            }
        });
        // Not cancelable, so only one of the two buttons can close it and a touch outside does
        // nothing.
        DialoguePermission.setCancelable(false);
        DialoguePermission.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (DialoguePermission != null) {
            if (!DialoguePermission.isShowing())
                DialoguePermission.show();
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action, so selecting it does nothing.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches clicks by view id; ids other than the forgot link and the submit control are
     * ignored.
     */
    public void onClickEvent(View source) {
        switch (source.getId()) {
            case R.id.login_forgot:
                doPasswordRecovery();
                break;
            case R.id.login_submit:
                doLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Login entry point: validate the inputs, check local connectivity, then probe the server off
     * the main thread before starting LoginTask on the UI thread.
     */
    private void doLogin() {
        mUsername = ((EditText) findViewById(R.id.login_user_name)).getText().toString().trim();
        mPassword = ((EditText) findViewById(R.id.login_pass_word)).getText().toString().trim();

        if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING)
            return;

        // Both values are trimmed first, so input made only of spaces counts as empty and shows an
        // alert without starting anything.
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, this).start(
                    getString(R.string.login_enter_username_or_password));
            return;
        }

        boolean status = false;
        // This is only a local connectivity check; the server probe below runs separately because
        // it is called on a worker thread.
        if (NetworkStatus.isInternetConnectionActive(ImaApplication.mContext)) {
            status = true;
        } else {
            status = false;
            TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, LoginActivity.this).start(
                    getString(R.string.no_internet_connection));

        }

        if (status) {

            TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, LoginActivity.this).start(
                    getString(R.string.connecting_to_server));
            // The server probe runs on a plain thread and may block; every UI change from it is
            // posted back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkStatus.isServerActive(LoginActivity.this)) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, LoginActivity.this).update(
                                        getString(R.string.connecting_to_server));
                                // The task is created and executed inside runOnUiThread, because
                                // an AsyncTask has to be started from the main thread.
                                mLoginTask = new LoginTask();
                                mLoginTask.setListener(mLoginTaskListener);
                                TaskParams params = new TaskParams();
                                params.put("username", mUsername);
                                params.put("password", mPassword);
                                // The request mode travels with the credentials and is read back
                                // in _doInBackground for the login call.
                                params.put("request_mode", Configuration.GET_API_LOGINUSER);
                                mLoginTask.execute(params);
                            }
                        });
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Closes the progress dialog with an empty message before the
                                // error alert is shown, so the two do not overlap.
                                TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, LoginActivity.this).failed("");
                                TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, LoginActivity.this).start(
                                        getString(R.string.connecting_to_server_error));

                            }
                        });
                    }
                }
            }).start();
        }

    }

    /**
     * Opens the recovery screen and leaves this activity on the back stack.
     */
    private void doPasswordRecovery() {
        startActivity(new Intent(this, ForgotActivity.class));
    }


    /**
     * Called when UpdateSqliteDbFromServer finishes, whether it was started from onLoginSuccess or
     * from the force-sync dialog.
     */
    @Override
    public void SynckCompletListnerFromLoginCompleted() {
        startMainActivity();
    }


    /**
     * Authenticates in the background and then does the post-login sync. It returns OK or FAILED
     * and puts the text for the failure alert in msg.
     */
    private class LoginTask extends GenericTask {
        private String profile;
        private ServerTime response;
        /**
         * Starts as the generic failure text. It is replaced by the server's login message, the
         * auth-failed text, or a network text, depending on where the task fails.
         */
        private String msg = getString(R.string.login_status_failure);

        public String getMsg() {
            return msg;
        }

        /**
         * After the base handling it only logs whether the app is in the foreground with a
         * logged-in user and no pending sqlite update. A null mUser short-circuits the check
         * before getLoginSts is called.
         */
        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            if (!isAppOnForeground(LoginActivity.this) || mUser == null ||
                    !mUser.getLoginSts().equals("true") || ImaApplication.getSqliteUpdateStatus()) {
                LogUtils.d("isAppOnForeground", "Application not in forground");
            } else {
                LogUtils.d("isAppOnForeground", "Application is in forground");
            }
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... loginparams) throws JSONException {
            TaskParams taskParams = loginparams[0];
            try {
                String username = taskParams.getString("username");
                String password = taskParams.getString("password");
                String requestMode = taskParams.getString("request_mode");

                // Blocking network login that also sends the device identifier from GetDeviceId;
                // it runs here because _doInBackground is off the main thread.
                mUser = ImaApplication.mSupport.login(username, password, requestMode, GetDeviceId.getDEviceImeNumber(LoginActivity.this));

                if (mUser != null) {

                    // The server reports rejection as the string "false"; its own message then
                    // becomes the alert text.
                    if (mUser.getLoginSts().equals("false")) {
                        msg = mUser.getLoginMsg();
                        return TaskResult.FAILED;
                    }

                    // commit writes synchronously, which is acceptable on this thread. The stored
                    // user_type must exist before onLoginSuccess reads it.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("user_name", mUsername);
                    editor.putString("password", mPassword);
                    editor.putString("user_type", mUser.getUser_type());
                    editor.commit();

                    // Queued offline collections and locations are uploaded right after
                    // authentication, before any reference data is refreshed.
                    updateCollection();
                    publishProgress(getResources().getString(R.string.syncing));
                    LogUtils.v("user", mPreferences.getString("user_type", "nodata"));
                    // Only "COLL" users, compared without regard to case, get the time, vehicle,
                    // color-code and table refresh.
                    if ("COLL".equalsIgnoreCase(mUser.getUser_type()))
                        afterLoginValidate();
                }
            } catch (ResponseException e) {
                // onLoginFailure compares the message to exactly this string to choose the path
                // that clears the session and restarts.
                msg = getString(R.string.auth_failed);
                publishProgress(msg);
                return TaskResult.FAILED;
            } catch (HttpException e) {
                // A non-null mUser means the login call had already returned, so the failure
                // happened during the later sync steps and gets the check-connection text.
                if (mUser != null) {
                    msg = getResources().getString(R.string.check_connection);
                } else
                    msg = getString(R.string.login_status_network_or_connection_error);
                publishProgress(msg);
                return TaskResult.FAILED;
            }
            return TaskResult.OK;
        }

        /**
         * Post-login refresh for collectors. It reads server time, replaces vehicles and color
         * codes, downloads bin images, then either clears stale data or resets the time and
         * tables, depending on application status.
         */
        private void afterLoginValidate() throws HttpException, JSONException {
            publishProgress(getResources().getString(R.string.profile_status_updating));

            profile = ImaApplication.getMyselfName(true);
            ImaSupport support = new ImaSupport();

            response = support.timeUpdate(mUser.getId());
            // The server's IST time becomes the app's current time; the same value is used for the
            // staleness check below.
            ImaApplication.setCurrentTime(response.getISTTime());
            LogUtils.d("status", "" + ImaApplication.getApplicationStatus());

            ArrayList<VehicleList> vehiclelist = new ArrayList<VehicleList>();
            vehiclelist = support.getVehicles(mUser.getId());
            ImaDatabase mHandler = ImaDatabase.getInstance(getApplicationContext());
            // The vehicle list is replaced wholesale: existing rows are cleared and then the fresh
            // list is inserted.
            mHandler.clearVehicleList();
            mHandler.createVehicleList(vehiclelist);
            mHandler.close();

                /* created and filled up colorcode class to get details of colorcode image and name*/
            ArrayList<ColorList> colorlist = new ArrayList<ColorList>();
            colorlist = support.getColorCodes(mUser.getId());
            String drop_table_colorlist = "colorlist";
            // The colorlist table is dropped and recreated on every refresh. Its id key replaces
            // rows on conflict, so a duplicate id keeps only the last color written.
            String query = "CREATE TABLE colorlist (id text primary key on conflict replace,code text not null,color text not null,hex text not null,image text not null,file_path text not null)";
            mHandler.dropTable(drop_table_colorlist);
            mHandler.createTable(query);
            // Each color's image is fetched from the bin-image base URL plus its image name. A
            // failed download returns the entry unchanged, so its file_path keeps whatever value
            // it already had.
            for (int index = 0; index < colorlist.size(); index++) {
                ColorList c = new ColorList();
                c = colorlist.get(index);
                String baseUrl = Configuration.getBinImageUrl();
                String imageName = c.getImage();
                String url = baseUrl + imageName;
                c = createBinImageFromUrl(url, imageName, c);
                colorlist.set(index, c);
            }
            // A failure while storing color codes is only logged and does not fail the login.
            try {

                ImaDatabase mHandlerColor = ImaDatabase.getInstance(getApplicationContext());
                mHandlerColor.createColorCode(colorlist);
                mHandlerColor.close();

            } catch (Exception e) {
                LogUtils.e("Exception", e.getMessage());
            }
            // With application status 1, the whole database is cleared only when more than seven
            // calendar days passed since the stored server time. For example, nine days apart
            // gives a count of 9 and clears it, while seven days does not.
            if (ImaApplication.getApplicationStatus() == 1) {
                if (response != null) {
                    long count = dayDifference(ImaApplication.getsetServerTime(), response.getISTTime());
                    if (count > 7) {
                        new ImaDatabase(getApplicationContext()).clearDB();
                        ImaApplication.setServerTime(response.getISTTime());
                    }
                }
            } else {
                ImaApplication.setServerTime(response.getISTTime());
                ImaApplication.setCurrentServerTime(response.getISTTime());
                try {
                    ImaDatabase mHandlerhcedate = ImaDatabase.getInstance(getApplicationContext());
                    String createVerifiebyon = "create table hceverifiedon (_id INTEGER primary key autoincrement, hce_id TEXT NOT NULL UNIQUE, user_id TEXT, time TEXT)";
                    // An exception while creating this table is only logged, so an existing table
                    // does not stop the login.
                    mHandlerhcedate.createTable(createVerifiebyon);
                    mHandlerhcedate.close();
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }

                //Bag table

                try {
                    ImaDatabase imaDataBase = ImaDatabase.getInstance(getApplicationContext());
                    String bagTableDroping = "bag_list";
                    String bagTable = "CREATE TABLE bag_list (id integer primary key autoincrement,code text not null,color text not null,hospital_id text not null,route_id text not null,teritorry_id text not null," +
                            "isoffline_submitted text not null,type text not null,time text not null,mfg text not null,dist_butor text not null,hce_type text,isSynced boolean not null,barcode_serial_number text not null)";
                    // bag_list is dropped and recreated, so any bag rows stored locally are
                    // discarded in this branch.
                    imaDataBase.dropTable(bagTableDroping);
                    imaDataBase.createTable(bagTable);
                    imaDataBase.close();
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true only if a running process with this package's name has foreground importance; a
     * null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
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

    /**
     * Downloads one bin image into the Ima/download folder on external storage and records the
     * local path on the given ColorList. On any exception the entry is returned unchanged.
     */
    private ColorList createBinImageFromUrl(String url, String imageName, ColorList c) {

        String file_path = "";
        int BUFFER_SIZE = 8192;
        BufferedInputStream input;
        File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + "Ima" + File.separator + "download");
        if (!file.exists())
            file.mkdirs();

        FileOutputStream outputStream = null;
        try {
            File target = new File(file, imageName);
            String basePath = file.getCanonicalPath() + File.separator;
            // Canonical paths keep the file inside the download folder. For instance, an image
            // name like "../x.png" resolves outside basePath, so nothing is fetched and c is
            // returned as it was.
            if (!target.getCanonicalPath().startsWith(basePath)) {
                LogUtils.e("Error", "Invalid image name " + imageName);
                return c;
            }
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();

            // check for a valid response code
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils
                        .e("Error",
                                "Server returned HTTP " + connection.getResponseCode()
                                        + " " + connection.getResponseMessage());
            }

            input = new BufferedInputStream(u.openStream(), BUFFER_SIZE);
            outputStream = new FileOutputStream(file + "/" + imageName);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            byte data1[] = new byte[1024];
            int count1;
            while ((count1 = input.read(data1)) != -1) {
                outputStream.write(data1, 0, count1);
            }
            outputStream.flush();
            outputStream.close();
            input.close();
            // The path is set only after the whole body is written and the streams are closed, so
            // a failed write leaves file_path untouched.
            file_path = file + "/" + imageName;
            LogUtils.v("path", "BIN IMAGE " + file_path);
            c.setFile_path(file_path);
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return c;
    }

    /**
     * Uploads everything queued offline: collections first, each sent with a signature upload when
     * confirmed by "3", then stored locations. A synchronization flag stays raised for the
     * duration.
     */
    private void updateCollection() {
        ImaDatabase mHandler = new ImaDatabase(LoginActivity.this);
        LogUtils.v("println", "thread started");
        List<OfflineCollectionDetails> collections = new ArrayList<OfflineCollectionDetails>();
        // The queued collections are read before the server check, but nothing is sent unless the
        // server check passes.
        collections = mHandler.readOfflineCollections();

        if (NetworkStatus.isServerActive(ImaApplication.mContext)) {
            try {
                // Raised for the length of the upload; every exit path below lowers it again.
                ImaApplication.setSynStatus(true);
                for (int index = 0; index < collections.size(); index++) {
                    try {
                        String hceId = collections.get(index).getHceid();
                        String filePath = mHandler.getFilePath(hceId);
                        if (collections.get(index).getCollection()
                                .getConfirmationby().equals("3")) {
                            // Only a signed collection has a signature file; its path is
                            // resolved here, as a null path throws.
                            ContextWrapper cw = new ContextWrapper(
                                    ImaApplication.mContext.getApplicationContext());
                            File directory = cw.getDir("imageDir",
                                    Context.MODE_PRIVATE);
                            File mypath = new File(directory.getAbsolutePath(),
                                    filePath);

                            // The signature image must upload before the collection itself is
                            // sent. A false result leaves the entry queued for a later attempt.
                            boolean result = ImaApplication.mSupport.uploadSignatureServer(mypath.getAbsolutePath());
                            LogUtils.v("println", "image status status" + result);
                            if (result) {
                                try {

                                    CollectionResponse collectionResponse = getCollectionResponse(index,collections, mHandler);
                                    LogUtils.v("println", "image status status" + collectionResponse.getReturn_message());
                                    // A return code of "3210" or the message "Already entered"
                                    // both count as accepted. The collection is then stored
                                    // locally as synced and its queued data removed; any other
                                    // answer leaves it queued.
                                    if (collectionResponse.getReturn_code().equals("3210") || collectionResponse.getReturn_message().equals("Already entered") ) {
                                        mHandler.insertCollections(collections.get(index).getCollection(), true, collections.get(index).getCollection().getCollection_type());
                                        deleteTempData(filePath, collections.get(index).getHceid(), mHandler);
                                    }
                                    LogUtils.v("println", "image status status" + result);
                                } catch (HttpException ex) {
                                    ImaApplication.setSynStatus(false);
                                    String message = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
                                    break;
                                }
                            } else {
                                String message = ImaApplication.mContext.getResources().getString(R.string.signature_failed);
                            }
                        } else {
                            try {
                                CollectionResponse collectionResponse =  getCollectionResponse(index, collections, mHandler);
                                LogUtils.v("println", "image status status" + collectionResponse.getReturn_message());
                                // Same acceptance rule as the signed branch, applied to
                                // collections sent without a signature upload.
                                if (collectionResponse.getReturn_code().equals("3210") || collectionResponse.getReturn_message().equals("Already entered")) {
                                    mHandler.insertCollections(collections.get(index).getCollection(), true, collections.get(index).getCollection().getCollection_type());
                                    deleteTempData(filePath, collections.get(index).getHceid(), mHandler);
                                }
                            } catch (HttpException ex) {
                                ImaApplication.setSynStatus(false);
                                String message = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        ImaApplication.setSynStatus(false);
                        String message = ImaApplication.mContext.getResources().getString(R.string.upload_failed);
                        LogUtils.e("Exception", e.getMessage());
                    }
                }

                List<Loc> arrLocationList = new ArrayList<Loc>();
                arrLocationList = mHandler.readOfflineLocation();
                // Each stored location is deleted once the server answers with updateSts "true".
                // The first HTTP failure stops the rest of the loop.
                for (int k = 0; k < arrLocationList.size(); k++) {
                    try {
                        if (ImaApplication.mSupport.updateLocation(arrLocationList.get(k)).getUpdateSts().equals("true")) {
                            mHandler.deleteOfflineLocations(arrLocationList.get(k).getHceId());
                        }
                    } catch (HttpException e) {
                        ImaApplication.setSynStatus(false);
                        String message = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
                        LogUtils.e("Exception", e.getMessage());
                        break;
                    }
                }

                ImaApplication.setSynStatus(false);
            } catch (Exception e) {
                ImaApplication.setSynStatus(false);
            }
        } else {
            ImaApplication.setSynStatus(false);
            String message = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
            LogUtils.v("println", "test");
        }
    }

    /**
     * Cleans up after an accepted upload: marks the hce as synced, removes its bag rows, and
     * deletes the signature file from the private imageDir. A failed file delete is only logged.
     */
    private boolean deleteTempData(String filePath, String hcId, ImaDatabase mHandler) {
        mHandler.UpdateOfflineHceToSynckStatusTrue(hcId);
        deleteBags(hcId, mHandler);
        try {
            ContextWrapper cw = new ContextWrapper(
                    ImaApplication.mContext.getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory.getAbsolutePath(), filePath);
            mypath.delete();
        } catch (Exception e) {
            LogUtils.d("exception", "" + e);
        }

        return true;
    }

    /**
     * Deletes the hce's sync-completed bag rows through a new ImaDatabase instance built on the
     * application context.
     */
    private boolean deleteBags(String hcId, ImaDatabase imaDb) {
        ImaDatabase mHandler = new ImaDatabase(ImaApplication.mContext);
        mHandler.deletBagsSyncCompleted(hcId);
        return false;
    }

    /**
     * Builds the upload payload from a queued collection. "bag" collections (compared without
     * regard to case) go through sendCollectionBag with their bag list; all other types go through
     * sendCollectionBulk with five bin totals and a total-bag array.
     */
    private CollectionResponse getCollectionResponse(int index, List<OfflineCollectionDetails> collections, ImaDatabase mHandler)throws HttpException {
        CollectionNew collection = new CollectionNew();
        collection.setGEO_lat(collections.get(index).getCollection().getGEO_lat());
        collection.setConfirmationby(collections.get(index).getCollection().getConfirmationby());
        collection.setConfirmedOn(collections.get(index).getCollection().getConfirmedOn());
        // The verified-on time from the database also overwrites processedOn on the cached
        // Collection, so a later insertCollections stores that same value.
        String date = mHandler.getVerifiedOn(collections.get(index).getHceid());
        collections.get(index).getCollection().setProcessedOn(date);
        collection.setVerifiedon(collections.get(index).getCollection().getProcessedOn());
        collection.setDeviceId(collections.get(index).getCollection().getDeviceId());
        collection.setDigisignature(collections.get(index).getCollection().getDigisignature());
        collection.setGEO_lng(collections.get(index).getCollection().getGEO_lng());
        collection.setHceID(collections.get(index).getCollection().getHceID());
        collection.setInvoiceSts(collections.get(index).getCollection().getInvoiceSts());
        collection.setLapseText(collections.get(index).getCollection().getLapseText());
        collection.setConfirmationby(collections.get(index).getCollection().getConfirmationby());
        collection.setConfirmedOn(collections.get(index).getCollection().getConfirmedOn());
        collection.setRouteId(collections.get(index).getCollection().getRouteId());
        collection.setUserId(collections.get(index).getCollection().getUserId());
        collection.setArr_bags(ImaDatabase.getBagListForUpload(collections.get(index).getCollection().getHceID(), false));
        collection.setTotal_arr_bags(new JSONArray());
        LogUtils.v("sync", "OfflineSyncFromLogin");
        Collection made = collections.get(index).getCollection();
        // Non-bag collections send an empty per-bag array and derive the total-bag array from the
        // five bin counts instead.
        if (!made.getCollection_type().equalsIgnoreCase(getString(R.string.bag))) {
            collection.setTotal_bin1(made.getBin1());
            collection.setTotal_bin2(made.getBin2());
            collection.setTotal_bin3(made.getBin3());
            collection.setTotal_bin4(made.getBin4());
            collection.setTotal_bin5(made.getBin5());
            collection.setArr_bags(new JSONArray());
            collection.setTotal_arr_bags(mHandler.getTotalBag(made.getBin1(), made.getBin2(), made.getBin3(), made.getBin4(), made.getBin5()));
            return ImaApplication.mSupport.sendCollectionBulk(collection);
        }
        CollectionResponse collectionResponse = ImaApplication.mSupport.sendCollectionBag(collection);
        return collectionResponse;
    }


    /**
     * Counts calendar-day boundaries from the first time to the second by stepping a
     * midnight-truncated calendar one day at a time. A late time on one day and an early time on
     * the next gives 1; if the first time is later, the result is 0.
     */
    private long dayDifference(String serverupdatedTime, String SystemTime) {
        long diffDays = 0;
        try {
            // Both strings must match this pattern. A string that fails to parse falls back to the
            // current moment, so it is measured against now.
            SimpleDateFormat dformat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
            java.util.Date dateother = new java.util.Date();
            try {
                dateother = dformat.parse(serverupdatedTime);
            } catch (ParseException e) {
                LogUtils.e("Exception", e.getMessage());
            }

            LogUtils.v("println", "" + dateother);

            java.util.Date date2 = new java.util.Date();
            try {
                date2 = dformat.parse(SystemTime);
            } catch (ParseException e) {
                LogUtils.e("Exception", e.getMessage());
            }
            LogUtils.v("println", "" + date2.toString());

            Calendar ONE = getDatePart(dateother);
            Calendar TWO = getDatePart(date2);
            while (ONE.before(TWO)) {
                ONE.add(Calendar.DAY_OF_MONTH, 1);
                diffDays++;
            }
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return diffDays;
    }

    /**
     * Truncation uses the default Calendar, so its time zone decides where midnight falls.
     */
    public static java.util.Calendar getDatePart(java.util.Date date) {
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                            // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * Disables the inputs so they cannot change while the task runs, and replaces the connecting
     * text with the logging-in text.
     */
    private void onLoginBegin() {
        disableLogin();
        TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, this).update(
                getString(R.string.login_status_logging_in));
    }

    private void enableLogin() {
        ((EditText) findViewById(R.id.login_user_name)).setEnabled(true);
        ((EditText) findViewById(R.id.login_pass_word)).setEnabled(true);
        ((ImageView) findViewById(R.id.login_submit)).setEnabled(true);
        ((TextView) findViewById(R.id.login_forgot)).setEnabled(true);
    }

    private void disableLogin() {
        ((EditText) findViewById(R.id.login_user_name)).setEnabled(false);
        ((EditText) findViewById(R.id.login_pass_word)).setEnabled(false);
        ((ImageView) findViewById(R.id.login_submit)).setEnabled(false);
        ((TextView) findViewById(R.id.login_forgot)).setEnabled(false);
    }

    private void updateProgress(String msg) {
        TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, this).update(msg);
    }


    /**
     * Clears the fields and routes by the user_type that the task saved. A "COLL" user with no
     * pending sqlite update runs UpdateSqliteDbFromServer, which ends in
     * SynckCompletListnerFromLoginCompleted. If an update is already pending, MainActivity opens
     * directly; every other user type gets the web-view screen.
     */
    private void onLoginSuccess() {
        TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, this).success("");
        updateProgress("");

        ((EditText) findViewById(R.id.login_user_name)).setText("");
        ((EditText) findViewById(R.id.login_pass_word)).setText("");
        if (mPreferences.getString("user_type", null).equalsIgnoreCase("COLL")) {
            if (!ImaApplication.getSqliteUpdateStatus()) {
                LogUtils.d("isAppOnForeground", "Application is in forground");
                try {
                    new UpdateSqliteDbFromServer(LoginActivity.this).execute();
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }
            } else {
                startMainActivity();
            }
        } else {
            // Credentials are set before the web-view activity starts, and finish removes the
            // login screen from the back stack.
            ImaApplication.mSupport.setCredentials(mUsername, mPassword);
            startActivity(new Intent(this, BagWebVewUserMainActivity.class));
            finish();
        }
    }

    /**
     * Credentials are handed over and the previous territory restored before MainActivity opens;
     * finish keeps the back button from returning to login.
     */
    private void startMainActivity() {
        ImaApplication.mSupport.setCredentials(mUsername, mPassword);
        ImaApplication.getPreviousTerritory();
        startActivity(new Intent(this, MainActivity.class));
        finish();

    }

    private void onLoginFailure(String msg) {

        // An auth-failed result shows an alert whose click clears the session, starts a fresh
        // LoginActivity, finishes this one and ends the process.
        if (msg.equals(getResources().getString(R.string.auth_failed))) {
            TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, this).failed(msg);
            TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, this).setListener(
                    new FeedBackListener() {

                        @Override
                        public void onClick() {

                            ImaApplication.clearSession();
                            startActivity(new Intent(LoginActivity.this, LoginActivity.class));
                            finish();
                            System.exit(0);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).start(msg);
        } else {

            // For any other failure both messages are shown and the inputs are enabled again, so
            // the user can retry without restarting.
            TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, this).failed(msg);
            TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, this).start(msg);
            enableLogin();

        }
    }

    @Override
    public void onBackPressed() {
        // Both branches call finish, so back always closes the login screen.
        if (isLogedIn) {
            finish();
        } else
            finish();
    }

    @Override
    protected void onDestroy() {
        // A running login is cancelled and the progress dialog dismissed, so neither is left tied
        // to a destroyed activity.
        if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING)
            mLoginTask.cancel(true);
        TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, this).cancel();
        super.onDestroy();
    }

    /**
     * Asks whether to force a sync now. OK runs UpdateSqliteDbFromServer, whose callback opens
     * MainActivity, and Later opens MainActivity at once. The dialog cannot be cancelled from
     * outside.
     */
    public void showAlertForOfflineSynckL() {

        if (dialgueForceSynck == null) {
            dialgueForceSynck = new Dialog(this);
            dialgueForceSynck.setCancelable(false);
            dialgueForceSynck.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialgueForceSynck.setContentView(R.layout.custom_alert);
        }


        TextView tvSubject = (TextView) dialgueForceSynck.findViewById(R.id.text_subject);
        Button okButton = (Button) dialgueForceSynck.findViewById(R.id.but_ok);
        Button cancelButton = (Button) dialgueForceSynck.findViewById(R.id.but_cancel);

        okButton.setText(getString(R.string.ok));
        cancelButton.setText(getString(R.string.later));

        tvSubject.setText(getString(R.string.do_you_want_force_synck));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialgueForceSynck.dismiss();
                try {
                    new UpdateSqliteDbFromServer(LoginActivity.this).execute();
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }
                dialgueForceSynck = null;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialgueForceSynck.dismiss();
                dialgueForceSynck = null;
                startMainActivity();
            }
        });
        dialgueForceSynck.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // A cancelled request gives empty arrays; both that and a denial show the explanation
        // dialog again, so the prompt keeps returning until granted or closed with Cancel.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUESTM_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialogueForDeviceId();
                }
                return;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}

/*
 * Shows the signed-in user's profile in four edit fields and a picture, and sends the edited
 * values, plus an optionally picked gallery picture, to the server. onActivityCreated reads the
 * stored profile from the local database into the fields. Tapping the picture asks for storage
 * permissions and opens a picker; its result sets the path field and writes "prof" as "0", which
 * marks a new picture to upload. Tapping save validates the fields, checks network and server on a
 * worker thread, then runs UpdateTask with a ProfileEdit and possibly a ProfilePic. The task
 * listener disables the form while the task runs, re-enables it afterwards, and on success writes
 * the changes to the database and moves to ProfileFragment.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.LoginActivity;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.async.GenericTask;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.http.ResponseException;
import com.melronor.ima.support.FeedBackListener;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.Profile;
import com.melronor.ima.support.ProfileEdit;
import com.melronor.ima.support.ProfilePic;
import com.melronor.ima.support.ProfilePicStatus;
import com.melronor.ima.support.ProfileStatus;
import com.melronor.ima.support.TaskAdapter;
import com.melronor.ima.support.TaskFeedback;
import com.melronor.ima.support.TaskListener;
import com.melronor.ima.support.TaskParams;
import com.melronor.ima.support.TaskResult;
import com.melronor.ima.util.LogUtils;
import com.melronor.ima.util.RoundedAvatarDrawable;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProfileFragmentEdit extends Fragment {

    /**
     * Filled by UpdateTask from its parameters on the background thread and read from there only.
     */
    public ProfileEdit edit;
    public ProfilePic prof;
    /**
     * Server reply to the last profile update; the HttpException branch of UpdateTask also reads
     * it to pick a message.
     */
    public ProfileStatus mProfile;
    public ProfilePicStatus mPic;
    /**
     * Request code given to the picker and matched in onActivityResult.
     */
    public static final int GALLERY = 16;
    View mainView;
    private ImageView userPicture;
    private ImageView updateProfile;
    private ImaDatabase mDatabase;
    private String myid;
    private String mName;
    private String mUserName;
    private String mEmail;
    private String mMobile;
    private String mAddress;
    private String my_username;
    private SharedPreferences mPref;
    private Bitmap bitmap;
    /**
     * Static, so it outlives each fragment instance; it is recycled before the picker opens
     * whenever it is set.
     */
    private static Bitmap profileImage;
    private Uri mImageUri;
    private BitmapDrawable abmp;
    /**
     * Taken from the layout's initial drawable in onCreateView; radius is derived from its width.
     */
    private static Bitmap defaultImage;
    Dialog dialogue;
    private Bitmap cur_bitmap;

    private RoundedAvatarDrawable roundedImage1;
    private int REQUIRED_WIDTH;
    private int REQUIRED_HIGHT;
    /**
     * Last task created by doUpdate; its status decides whether a new tap starts another task.
     */
    private GenericTask mUpdateTask;

    /**
     * Loaded from the database; doUpdate assigns this same object to updatedetails, so the edits
     * change it too.
     */
    private Profile profileInfo;

    /**
     * Edited profile that the success alert writes to the database.
     */
    private Profile updatedetails;
    private int radius;
    private String TAG = "ProfileFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_editprofile, container, false);
        try {
            // A failing name lookup is only logged, leaving my_username null.
            my_username = ImaApplication.getMyselfName(true);
        } catch (HttpException e) {
            LogUtils.e("Exception", e.getMessage());

        }
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "1" is the value the upload checks read as no new picture, so each new view starts
        // without a pending picture in the application preferences.
        ImaApplication.mPref.edit().putString("prof", "1").commit();
        userPicture = (ImageView) mainView.findViewById(R.id.imageView1);
        updateProfile = (ImageView) mainView.findViewById(R.id.image_save);
        ((EditText) mainView.findViewById(R.id.edit_name)).setHint(R.string.enter_name);
        ((EditText) mainView.findViewById(R.id.edit_username)).setHint(R.string.enter_address);
        ((EditText) mainView.findViewById(R.id.edit_phone)).setHint(R.string.enter_phone);
        ((EditText) mainView.findViewById(R.id.edit_mail)).setHint(R.string.enter_email);

        updateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateProfile();
            }
        });
        // The cast needs the layout to give the picture view a BitmapDrawable; any other drawable
        // type throws ClassCastException here.
        abmp = (BitmapDrawable) userPicture.getDrawable();
        defaultImage = abmp.getBitmap();
        // Example: a 120-pixel-wide default image gives a radius of 60.
        radius = defaultImage.getWidth() / 2;

        userPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxPermissions rxPermissions = new RxPermissions(getActivity());

                // With request, the single Boolean emitted is true only when both permissions are
                // granted.
                rxPermissions
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {

                                if (granted) {
                                    if (profileImage != null) {
                                        // The old bitmap is released before a new picture can
                                        // replace it.
                                        profileImage.recycle();
                                    }
                                    openPhotoLibraryMenu();
                                } else {
                                    showDialogue(getString(R.string.file_access_permission));
                                }
                            }
                        });
            }
        });
        return mainView;
    }

    /**
     * One Dialog is built on first use and reused; later calls only change the message and show it
     * if hidden.
     */
    private void showDialogue(String msg) {
        if (dialogue == null) {
            dialogue = new Dialog(getActivity());
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        final Button ok = (Button) dialogue.findViewById(R.id.button_Ok);

        TextView txt = (TextView) dialogue.findViewById(R.id.txt_Message);
        txt.setText(msg);
        if (!dialogue.isShowing()) {
            dialogue.show();
        }
        // The listener is set again on every call; a click just cancels the dialog.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogue.cancel();

            }
        });
    }

    /**
     * These flags are set on the main thread in doUpdate and read by UpdateTask's background
     * thread; the first two are only ever set to true, so once true they stay true for the
     * fragment's life.
     */
    boolean isPropicCanUpdate = false;
    boolean isProfileCanUpdate = false;
    boolean isinternetPresent = false;

    protected void doUpdateProfile() {
        // Nothing is sent unless every field passes; isValidate has already marked the failing
        // field.
        if (isValidate()) {
            doUpdate();
        }
    }

    /**
     * Checks in order and stops at the first failure, marking only that field: the four empty
     * checks, then phone length, then email format. A field holding only spaces passes the empty
     * check.
     */
    private boolean isValidate() {
        if (((EditText) mainView.findViewById(R.id.edit_name)).getText().toString().equalsIgnoreCase("")) {
            ((EditText) mainView.findViewById(R.id.edit_name)).setError("Missing Field .");
            return false;
        }
        if (((EditText) mainView.findViewById(R.id.edit_username)).getText().toString().equalsIgnoreCase("")) {
            ((EditText) mainView.findViewById(R.id.edit_username)).setError("Missing Field .");
            return false;
        }
        if (((EditText) mainView.findViewById(R.id.edit_phone)).getText().toString().equalsIgnoreCase("")) {
            ((EditText) mainView.findViewById(R.id.edit_phone)).setError("Missing Field .");
            return false;
        }
        if (((EditText) mainView.findViewById(R.id.edit_mail)).getText().toString().equalsIgnoreCase("")) {
            ((EditText) mainView.findViewById(R.id.edit_mail)).setError("Missing Field .");
            return false;
        }
        // Example: a 17-character phone fails, a 16-character one passes; the lower bound cannot
        // trigger here, because an empty phone was rejected above.
        if (((EditText) mainView.findViewById(R.id.edit_phone)).length() > 16 || ((EditText) mainView.findViewById(R.id.edit_phone)).length() < 1) {
            ((EditText) mainView.findViewById(R.id.edit_phone)).setError("Invalid Phone Number .");
            return false;
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(((EditText) mainView.findViewById(R.id.edit_mail)).getText().toString()).matches()) {
            ((EditText) mainView.findViewById(R.id.edit_mail)).setError("Invalid Email .");
            return false;
        }
        return true;
    }

    protected void openPhotoLibraryMenu() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The chosen picture comes back to onActivityResult under the GALLERY code.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY);
    }

    protected void onUpdateFailure(String msg) {
        // UpdateTask sets this exact string when the server raises ResponseException, and that
        // case logs the user out.
        if (msg.equals(getResources().getString(R.string.auth_failed))) {
            TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).failed(msg);
            TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity()).setListener(new FeedBackListener() {
                @Override
                public void onClick() {
                    // Clicking the alert clears the session, opens the login screen, finishes the
                    // activity and ends the process.
                    ImaApplication.clearSession();
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                    System.exit(0);
                }

                @Override
                public void onCancel() {
                }
            }).start(msg);
        } else {
            TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).failed(msg);
            TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity()).start(msg);
        }
        // Runs in both branches, so the form is usable again after any failure.
        enableUpdation();
    }

    private void enableUpdation() {

        ((TextView) mainView.findViewById(R.id.edit_name)).setEnabled(true);
        ((TextView) mainView.findViewById(R.id.edit_username)).setEnabled(true);
        ((TextView) mainView.findViewById(R.id.edit_phone)).setEnabled(true);
        ((TextView) mainView.findViewById(R.id.edit_mail)).setEnabled(true);

        updateProfile.setEnabled(true);
    }

    protected void onUpdateSuccess(String msg) {
        enableUpdation();
        // The DIALOG_MODE feedback is closed through failed() even on success; the message is
        // then shown in ALERT_MODE, whose click writes the change to the database.
        TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).failed(msg);
        TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity()).setListener(new FeedBackListener() {
            @Override
            public void onClick() {
                // The database is written only when the user clicks the success alert, not when
                // the task finishes.
                mDatabase.updateProfileInfo(updatedetails);
                // The fragment may have been detached before the click, in which case there is no
                // activity to refresh.
                if (ProfileFragmentEdit.this.getActivity() != null) {
                    ((MainActivity) getActivity()).loadMenuImage();
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    // The activity is captured now because getActivity can return null by the time
                    // the worker thread finishes its pause.
                    final Activity activity = getActivity();
                    dialog.setMessage("Loading");
                    dialog.setCancelable(false);
                    dialog.show();
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The one-second pause keeps the blocking progress dialog up
                                // before switching to ProfileFragment; the switch is dropped if
                                // the fragment is detached during the wait.
                                Thread.sleep(1000);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        dialog.cancel();
                                        ((MainActivity) getActivity()).loadMenuImage();
                                        MainActivity.switchFrahments(new ProfileFragment());
                                    }
                                });
                            } catch (InterruptedException e) {
                                LogUtils.e("Exception", e.getMessage());
                            }
                        }
                    });
                    t.start();
                }
            }

            @Override
            public void onCancel() {
            }
        }).start(msg);


    }

    /**
     * Messages published by UpdateTask arrive here and are not shown.
     */
    protected void updateProgress(String msg) {
    }

    /**
     * Called from the listener's onPreExecute, so the form is locked before the background work
     * starts.
     */
    protected void onUpdateBegin() {

        TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).update(getString(R.string.profile_status_updating));
        disableUpdation();
    }

    private void disableUpdation() {

        ((TextView) mainView.findViewById(R.id.edit_name)).setEnabled(false);
        ((TextView) mainView.findViewById(R.id.edit_username)).setEnabled(false);
        ((TextView) mainView.findViewById(R.id.edit_phone)).setEnabled(false);
        ((TextView) mainView.findViewById(R.id.edit_mail)).setEnabled(false);

        updateProfile.setEnabled(false);
    }

    private void showProfileDetails() {
        // profileInfo stays null when there is no database to read.
        profileInfo = getProfileInfo();
        if (profileInfo != null) {
            setProfileInfo(profileInfo);
        } else {
            LogUtils.d(TAG, "Unable to get profile details");
        }
    }

    private void setProfileInfo(Profile prof) {

        // The field shows first and last name joined by a space; since doUpdate stores the whole
        // name as the first name, a saved "Ann Lee" comes back as "Ann Lee " with a trailing
        // space.
        if (prof.getsFirstName().equals("")) {
            ((EditText) mainView.findViewById(R.id.edit_name)).setHint(R.string.enter_name);
        } else {
            ((EditText) mainView.findViewById(R.id.edit_name)).setText(prof.getsFirstName() + " " + prof.getsLastName());
        }
        if (prof.getsAddress().equals("")) {
            ((EditText) mainView.findViewById(R.id.edit_username)).setHint(R.string.enter_address);
        } else {
            ((EditText) mainView.findViewById(R.id.edit_username)).setText(prof.getsAddress());
        }
        if (prof.getsPhone().equals("")) {
            ((EditText) mainView.findViewById(R.id.edit_phone)).setHint(R.string.enter_phone);
        } else {
            // Stored phones longer than 16 characters are not put in the field, so it stays empty
            // and validation would ask for a new one.
            if (prof.getsPhone().length() > 16) {
                ((EditText) mainView.findViewById(R.id.edit_phone)).setHint("Invalid Phone Nob.");
            } else {
                ((EditText) mainView.findViewById(R.id.edit_phone)).setText(prof.getsPhone());
            }
        }
        if (prof.getsEmail().equals("")) {
            ((EditText) mainView.findViewById(R.id.edit_mail)).setHint(R.string.enter_email);
        } else {
            ((EditText) mainView.findViewById(R.id.edit_mail)).setText(prof.getsEmail());
        }
        // This replaces the hint set above; a hint shows only while the field is empty.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(prof.getsEmail()).matches()) {
            ((EditText) mainView.findViewById(R.id.edit_mail)).setHint("Invalid Email.");
        } else {
            ((EditText) mainView.findViewById(R.id.edit_mail)).setHint(prof.getsEmail());
        }
        // The stored value is a file name inside the app's private "imageDir" directory, not a
        // full path.
        if (!prof.getProfileImage().equals("")) {
            loadImageFromStorage(prof.getProfileImage(), userPicture);
        }
    }

    private void loadImageFromStorage(String path, ImageView profile_image) {
        try {
            ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
            // getDir creates the directory when it does not exist yet.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File f = new File(directory.getAbsolutePath(), path);
            if (f.exists()) {
                AQuery aq = new AQuery(getActivity());
                // 300 is the target width AQuery scales the loaded picture to.
                aq.id(profile_image).image(f, 300);
            } else {
                LogUtils.v("println", "not exist");
            }
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
    }

    /**
     * Reads one user row by myid, then closes both the cursor and the database; returns null only
     * when there is no database.
     */
    private Profile getProfileInfo() {
        Profile profile = null;
        if (mDatabase != null) {
            Cursor result = mDatabase.getUserInfoByIdMainActivity(myid);
            profile = Profile.parseProfile(result);
            result.close();
            mDatabase.close();
        }
        return profile;
    }

    private ImaDatabase getDb() {
        return ImaApplication.mDatabase;
    }

    private void doUpdate() {
        updatedetails = null;
        // updatedetails and profileInfo now refer to one object, so the setters below change both.
        updatedetails = profileInfo;
        mName = ((EditText) mainView.findViewById(R.id.edit_name)).getText().toString();
        mAddress = ((EditText) mainView.findViewById(R.id.edit_username)).getText().toString();
        mEmail = ((EditText) mainView.findViewById(R.id.edit_mail)).getText().toString();
        mMobile = ((EditText) mainView.findViewById(R.id.edit_phone)).getText().toString();
        updatedetails.setsFirstName(mName);
        // The full name typed by the user goes entirely into the first name, and the last name is
        // left empty, as the database stores it.
        updatedetails.setsLastName("");
        updatedetails.setsEmail(mEmail);
        updatedetails.setsPhone(mMobile);
        updatedetails.setsAddress(mAddress);
        // The stored profile, read again, is compared with the edited one; Profile keeps
        // Object.equals, so a fresh read never equals it and the edits are sent on every save.
        if (!getProfileInfo().equals(updatedetails)) {
            isProfileCanUpdate = true;
        }
        // check_uploadProfile ignores its argument and only reads the "prof" preference.
        if (check_uploadProfile(path)) {
            isPropicCanUpdate = true;
        }
        if (NetworkStatus.isInternetConnectionActive(ImaApplication.mContext)) {
            isinternetPresent = true;
        } else {
            isinternetPresent = false;
            // Without a connection the task is still created below but never executed.
            TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity()).start(getString(R.string.no_internet_connection));
        }
        // A tap while the previous task runs is dropped before a new task replaces mUpdateTask.
        if (mUpdateTask != null && mUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        mUpdateTask = new UpdateTask();
        // Each tap's runnable executes the task made for that tap.
        final GenericTask task = mUpdateTask;
        // Captured on the main thread, because the worker cannot rely on getActivity later.
        final Activity activity = getActivity();
        if (isinternetPresent) {
            TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).start(getString(R.string.connecting_to_server));
            // The server check is a network call, so it runs off the main thread; every view or
            // task call after it is posted back with runOnUiThread, and dropped there when the
            // fragment has left its activity meanwhile.
            new Thread(new Runnable() {
                public void run() {
                    if (NetworkStatus.isServerActive(ImaApplication.mContext)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                TaskParams mParams = new TaskParams();
                                TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).update("Server is active..");
                                // When a new picture is pending, the previously stored picture
                                // file is deleted before the new one is copied in.
                                if (ImaApplication.mPref.getString("prof", "1").equals("0")) {
                                    boolean res = deleteOldProfile(profileInfo.getProfileImage());
                                    LogUtils.d("Image status", "" + res);

                                }
                                task.setListener(mUpdateTaskListener);
                                ProfileEdit edit = new ProfileEdit(myid, mName, mEmail, mMobile, mAddress);
                                TaskParams params = new TaskParams();

                                params.put("profileedit", edit);
                                // Both conditions are needed: the preference must mark a new pick,
                                // and a pick must have set path.
                                if (check_uploadProfile(path) && !path.equalsIgnoreCase("")) {
                                    try {
                                        File f = new File("" + path);
                                        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
                                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                        if (!directory.exists()) {
                                            directory.createNewFile();
                                        }
                                        // The copy keeps the picked file's name, and that name is
                                        // what the database and the server receive.
                                        File mypath = new File(directory.getAbsolutePath(), f.getName());
                                        copyProfilePic(f, mypath);
                                        if (ImaApplication.mPref.getString("prof", "1").equals("0")) {
                                            // The new name reaches the database only when the user
                                            // clicks the success alert.
                                            updatedetails.setProfileImage(f.getName());
                                        }

                                        // If the copy throws, this put is skipped and the task
                                        // gets no ProfilePic.
                                        params.put("profilpic", new ProfilePic(myid, f.getName()));
                                    } catch (Exception e) {
                                        LogUtils.v("println", "" + e);
                                    }
                                }
                                // Executed from the main thread, so onPreExecute locks the form on
                                // that thread.
                                task.execute(params);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                // The connecting dialog is closed with an empty message before the
                                // error alert appears.
                                TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).failed("");
                                TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity()).start(getString(R.string.connecting_to_server_error));
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Copies through a 1024-byte buffer until read returns -1; example: a 2500-byte file takes
     * reads of 1024, 1024 and 452 bytes. The nested finally blocks close both streams even when a
     * read or write throws.
     */
    public void copyProfilePic(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        LogUtils.v(TAG, "copyProfilePic");
        LogUtils.v(TAG, "src " + src);
        LogUtils.v(TAG, "dst " + dst);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mainView already exists when the fields are filled.
        mDatabase = getDb();
        myid = ImaApplication.getMyselfId();
        showProfileDetails();
    }

    /**
     * Routes the task's callbacks to the fragment methods: onPreExecute locks the form, progress
     * goes to updateProgress, and the result picks success or failure with the task's message.
     */
    private TaskListener mUpdateTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            onUpdateBegin();
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
            updateProgress((String) param);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The screen has left its activity meanwhile: there is nothing to show the result on.
            if (getActivity() == null) {
                return;
            }
            if (result == TaskResult.OK) {
                onUpdateSuccess(((UpdateTask) task).getMsg());

            } else {
                onUpdateFailure(((UpdateTask) task).getMsg());

            }
        }

        @Override
        public String getName() {
            return "Login";
        }
    };

    private class UpdateTask extends GenericTask {

        private String msg = "";

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            // Only the first parameter set is used; it holds "profileedit" and, when a picture was
            // copied, "profilpic".
            TaskParams param = params[0];
            try {
                edit = (ProfileEdit) param.get("profileedit");
                prof = (ProfilePic) param.get("profilpic");
                // The profile is sent only when doUpdate marked it changed; a null reply or an
                // update status of "false" stops here with FAILED.
                if (isProfileCanUpdate) {
                    mProfile = ImaApplication.mSupport.updateProfile(edit);
                    if (mProfile == null) {
                        msg = getString(R.string.login_status_try_again);
                        return TaskResult.FAILED;
                    } else {
                        if (mProfile.getUpdateSts().equalsIgnoreCase("false")) {
                            msg = mProfile.getUpdateMsg();
                            return TaskResult.FAILED;
                        } else {
                            // On success the server's message is kept as the result text, unless
                            // the picture step below replaces it.
                            msg = mProfile.getUpdateMsg();
                        }
                    }
                }
                // The picture upload runs only when both the application preference and the flag
                // mark a new picture, and its result alone decides OK or FAILED.
                if (ImaApplication.mPref.getString("prof", "1").equals("0")) {
                    if (isPropicCanUpdate) {
                        boolean res = ImaApplication.mSupport.uploadImageToServer(path, prof);
                        if (res) {
                            msg = getString(R.string.updated);
                            publishProgress(msg);
                            return TaskResult.OK;
                        } else {
                            msg = getString(R.string.connecting_to_server_error);
                            publishProgress(msg);
                            return TaskResult.FAILED;
                        }
                    }
                }
            } catch (ResponseException e) {
                // This exact string makes onUpdateFailure log the user out.
                msg = getString(R.string.auth_failed);
                publishProgress(msg);
                return TaskResult.FAILED;
            } catch (HttpException e1) {
                // A reply obtained before the exception supplies the message; otherwise a network
                // error text is used.
                if (mProfile != null) {
                    msg = mProfile.getUpdateMsg();
                } else {
                    msg = getString(R.string.login_status_network_or_connection_error);
                }
                // An empty message falls back to the "updated" text, even though the result is
                // still FAILED.
                if (msg == null || msg.equalsIgnoreCase("")) {
                    msg = getString(R.string.updated);
                }
                publishProgress(msg);
                return TaskResult.FAILED;
            }
            // Reached when no step failed; an empty message becomes the "updated" text.
            if (msg == null || msg.equalsIgnoreCase(""))
                msg = getString(R.string.updated);
            return TaskResult.OK;
        }

        public String getMsg() {
            return msg;
        }
    }

    /**
     * split takes ".jpg" as a regular expression in which "." matches any character; example:
     * "cat.jpg" becomes "cat" followed by the current time in milliseconds.
     */
    public String renameImage(String fileName) {
        String file = fileName.split(".jpg")[0] + System.currentTimeMillis();
        return file;
    }

    /**
     * Absolute path of the last picked picture, or empty until a pick returns a usable path.
     */
    private String path = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        if ((requestCode == GALLERY) && (resultCode != Activity.RESULT_CANCELED)) {

            // Only RESULT_OK is handled; any other non-cancelled code changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                mImageUri = imageReturnedIntent.getData();
                String picked = getRealPathFromURI(mImageUri);
                // A picture whose provider gives no file path leaves the earlier pick as it was.
                if (picked != null) {
                    path = picked;
                    File f = new File(path);
                    AQuery aq = new AQuery(getActivity());


                    // Previews the picked file at a target width of 200.
                    aq.id(R.id.imageView1).image(f, 200);
                    // Written to mPref, the preference store check_uploadProfile reads, marking a
                    // new picture to upload.
                    mPref.edit().putString("prof", "0").commit();
                }
            }

        }
    }

    /**
     * Returns null when the query finds no row, when the provider has no file path column, or
     * when the path in it is null.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        // getColumnIndex returns -1 for a missing column, so it is checked before
        // getColumnIndexOrThrow.
        if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
            String b = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
            return b;
        }
        cursor.close();
        return null;
    }

    /**
     * The argument is not read; the result is true only when "prof" in mPref is "0", and a missing
     * key also counts as "0", unlike the "1" default used with ImaApplication.mPref.
     */
    private boolean check_uploadProfile(String path) {
        if (mPref.getString("prof", "0").equals("0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the Base64 text of the picture as JPEG when a new picture is pending, and null
     * otherwise.
     */
    private String uploadProfile(String path) {
        if (mPref.getString("prof", "0").equals("0")) {
            Bitmap bm = BitmapFactory.decodeFile(path);
            return BitMapToString(bm);
        } else {
            return null;
        }
    }

    /**
     * Compresses to JPEG at quality 100 and encodes it as Base64 on one line. Example: 3000 JPEG
     * bytes give 4000 characters. Other exceptions leave the result null.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] b = stream.toByteArray();
        String temp = null;
        try {
            System.gc();
            temp = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());

        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the bitmap is compressed again at quality 50 and encoded from
            // that smaller output.
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            b = stream.toByteArray();
            temp = Base64.encodeToString(b, Base64.NO_WRAP);
            LogUtils.e("EWN", "Out of memory error catched");
        }
        return temp;
    }

    /**
     * Decodes the file and returns its raw JPEG bytes at quality 100, without Base64.
     */
    private byte[] updateProfilePic(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    private boolean deleteOldProfile(String path) {
        try {
            ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File pmypath = new File(directory.getAbsolutePath(), path);
            // The result of delete is not checked, so the method returns true whether or not a
            // file was removed.
            pmypath.delete();
        } catch (Exception e) {
            LogUtils.d("exception", "" + e);
        }
        return true;
    }
}

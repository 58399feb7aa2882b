package com.melronor.ima;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melronor.ima.activity.LoginActivity;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.DatabaseHelper;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.fragments.HceSettingsFragment;
import com.melronor.ima.support.Collection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import imaserver.ImaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server replacement and an SMTP server (GreenMail), each started once per
 * JVM on a free port, with the app's settings pointed at them before the app's classes load; a way to
 * let the app's background work finish; and the user's login through the login screen.
 */
public abstract class AppTestBase {

    protected static GreenMail mail;
    /** The server replacement started here (null when ima.server points elsewhere). */
    protected static ImaServer server;

    /** The controllers of the activities that launch started in this test, to drive them on later. */
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // A server named in ima.server is used as it is and this one stays null. Port 0 takes a
        // free port, and the property then carries the bound one. Once the property is set, later
        // test classes skip this start.
        if (System.getProperty("ima.server") == null) {
            server = ImaServer.start(0, new File("stubs/server/imaserver/data.txt"));
            System.setProperty("ima.server", "http://127.0.0.1:" + server.getPort());
        }
        // Started once: later test classes find it set and reuse it, and so the port properties
        // below stay valid.
        if (mail == null) {
            // The app logs in with its own placeholder account: any login is let in.
            mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            mail.start();
            // These must be set before the app's classes read them, or the app would not reach
            // this server.
            System.setProperty("ima.smtp.host", "127.0.0.1");
            System.setProperty("ima.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        }
    }

    @Before
    public void grantPermissions() {
        // Every runtime permission the app asks for is granted up front, so no permission screen
        // interrupts a flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app keeps its database in statics; a new test gets a new app, so they start afresh. */
    @After
    public void forgetDatabase() throws Exception {
        // Work that the app posted late runs now, before the statics below are cleared under it.
        settle(300);
        // The test's activities end with it, as with the app's process: a camera left on in one
        // test must not see the next test's codes.
        for (ActivityController<?> controller : controllers.values()) {
            // The full lifecycle down to destroy, so that each activity releases what it holds.
            controller.pause().stop().destroy();
        }
        controllers.clear();
        // Closed before it is dropped, so the next test does not inherit an open handle.
        if (DatabaseHelper.myDataBase != null) DatabaseHelper.myDataBase.close();
        DatabaseHelper.myDataBase = null;
        // Field names must match the app's own fields, or getDeclaredField throws and the test
        // fails in teardown.
        setStatic(ImaDatabase.class, "mOpenHelper", null);
        setStatic(ImaDatabase.class, "mInstance", null);
        setStatic(DatabaseHelper.class, "mContext", null);
    }

    /**
     * Only for static fields (the target is null); a static final field cannot be set this way.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs what the app posts to the main thread while its background work goes on. */
    protected static void settle(long millis) {
        // do-while runs the looper at least once even for 0 ms. Each pass idles, then sleeps 20
        // ms, so settle(100) makes about five passes.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Like settle, until the condition holds (or fails the test after the timeout). */
    protected static void settleUntil(String what, BooleanSupplier condition) {
        // The condition gets 30 seconds. It is checked before each pass, so one that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // One more pass runs what the change that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Turns the device's network on or off, as ConnectivityManager reports it. */
    protected static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how ConnectivityManager reports that there is no connection.
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The user goes to the phone's home screen: the app's process is no longer in the foreground. */
    protected static void toTheBackground() {
        // Only this process is listed, with a cached importance, so a foreground check over the
        // running processes finds the app not in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Starts an activity as the system would: one that finishes in onCreate goes no further. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Created first: an activity that finishes in onCreate is neither started nor resumed.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Kept by identity, so backTo finds exactly this instance. Only activities opened through
        // launch or next are known to backTo.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user is back on this activity after one that it started has finished: it pauses and resumes. */
    protected static void backTo(Activity activity) {
        controllers.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Takes the intent off the shadow's queue, so a second call sees the start after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return launch(expected, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the login screen and waits until it hands on to the next screen. */
    protected static LoginActivity login(String user, String password) {
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
        type(login, com.windsonline.ima.R.id.login_user_name, user);
        type(login, com.windsonline.ima.R.id.login_pass_word, password);
        login.findViewById(com.windsonline.ima.R.id.login_submit).performClick();
        // The login screen finishes once it has handed on. A refused login leaves it open, and the
        // wait fails after 30 seconds.
        settleUntil("login to finish", login::isFinishing);
        return login;
    }

    /** Logs crew1 in and returns the home screen once its start (the server time) is done. */
    protected static MainActivity home() {
        MainActivity home = next(login("crew1", "crew123"), MainActivity.class);
        // This assumes home shows a dialog while it starts; without one, getLatestDialog is null
        // and this throws.
        settleUntil("the home screen's start", () -> !ShadowDialog.getLatestDialog().isShowing());
        return home;
    }

    /** The fragment that the home activity shows. */
    protected static android.support.v4.app.Fragment shown(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(com.windsonline.ima.R.id.main_frame);
    }

    /** Taps a row of the home screen's drawer. */
    protected static void drawer(MainActivity home, int row) {
        ListView list = home.findViewById(com.windsonline.ima.R.id.left_listview);
        // The row's view comes from the adapter; position and id are both the row number.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle(100);
    }

    /** Picks the spinner's row that shows the given text. */
    protected static void select(Spinner spinner, String text) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Rows are either maps shown by their "name" or plain values; both are compared with
            // equals.
            if (text.equals(row instanceof Map ? ((Map<?, ?>) row).get("name") : row)) {
                spinner.setSelection(i);
                settle(100);
                return;
            }
        }
        // No row with that text: the test fails here instead of going on with the wrong selection.
        throw new AssertionError("no row " + text);
    }

    /** Fills the open settings form (territory, a vehicle, the crew), submits it and waits for the answer. */
    protected static void setDay(HceSettingsFragment settings, String territory) {
        View form = settings.getView();
        select(form.findViewById(com.windsonline.ima.R.id.spin), territory);
        // The spinner must offer this vehicle, or select fails the test.
        select(form.findViewById(com.windsonline.ima.R.id.SPNvehicle), "KA01 CD 5678");
        ((EditText) form.findViewById(com.windsonline.ima.R.id.receipt_start)).setText("R100");
        ((EditText) form.findViewById(com.windsonline.ima.R.id.in_charge)).setText("Ravi");
        ((EditText) form.findViewById(com.windsonline.ima.R.id.super_viser)).setText("Sita");
        ((EditText) form.findViewById(com.windsonline.ima.R.id.driver)).setText("Mohan");
        ((EditText) form.findViewById(com.windsonline.ima.R.id.picker)).setText("Lakshmi");
        form.findViewById(com.windsonline.ima.R.id.settings_submit).performClick();
        // The form counts as saved only when the dialog shows this exact text.
        settleUntil("the day's settings", () -> "Route saved".equals(dialogText(com.windsonline.ima.R.id.txt_Message)));
    }

    /** Taps a view of the latest dialog. */
    protected static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle(100);
    }

    /** Stores a bag collection of the HCE as the app keeps it while offline: not yet sent. */
    protected static void storeOfflineCollection(String hceId, String userId) {
        Collection c = new Collection();
        c.setHceID(hceId);
        c.setUserId(userId);
        c.setRouteId("0");
        c.setConfirmationby("1");
        c.setDigisignature("");
        new ImaDatabase(app()).insertCollections(c, false, app().getString(com.windsonline.ima.R.string.bag));
    }

    /** The text of a view of the latest dialog, or null without one. */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        if (dialog == null || !dialog.isShowing()) return null;
        View view = dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** The body of a GET to the given address, as text. */
    protected static String httpGet(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends a request to the server's API directly, as the app sends one ("inputarr"), and returns the answer. */
    protected static JSONObject api(JSONObject input) throws Exception {
        // The JSON is URL-encoded into one query parameter, so its quotes and braces survive.
        return new JSONObject(httpGet(System.getProperty("ima.server") + "/_imageapis/index.php?inputarr="
                + URLEncoder.encode(input.toString(), "UTF-8")));
    }

    /**
     * A crew user's start of the day: logs in, then sets today's territory, the first vehicle and the
     * crew in the settings screen, confirms the server's answer and is back home.
     */
    protected static MainActivity startDay(String user, String password, String territory) {
        // Order matters: the settings screen is opened from home, filled, and its answer dialog
        // closed, which leaves the user back home.
        MainActivity home = next(login(user, password), MainActivity.class);
        home.findViewById(com.windsonline.ima.R.id.image_settings).performClick();
        settle(100);
        setDay((HceSettingsFragment) shown(home), territory);
        dialogClick(com.windsonline.ima.R.id.button_Ok);
        return home;
    }
}

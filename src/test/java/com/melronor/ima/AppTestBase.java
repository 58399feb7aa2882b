package com.melronor.ima;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melronor.ima.activity.LoginActivity;
import com.melronor.ima.db.DatabaseHelper;
import com.melronor.ima.db.ImaDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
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

    @BeforeClass
    public static void startServers() throws Exception {
        if (System.getProperty("ima.server") == null) {
            server = ImaServer.start(0, new File("stubs/server/imaserver/data.txt"));
            System.setProperty("ima.server", "http://127.0.0.1:" + server.getPort());
        }
        if (mail == null) {
            mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            mail.start();
            System.setProperty("ima.smtp.host", "127.0.0.1");
            System.setProperty("ima.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        }
    }

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app keeps its database in statics; a new test gets a new app, so they start afresh. */
    @After
    public void forgetDatabase() throws Exception {
        settle(300);
        if (DatabaseHelper.myDataBase != null) DatabaseHelper.myDataBase.close();
        DatabaseHelper.myDataBase = null;
        setStatic(ImaDatabase.class, "mOpenHelper", null);
        setStatic(ImaDatabase.class, "mInstance", null);
        setStatic(DatabaseHelper.class, "mContext", null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs what the app posts to the main thread while its background work goes on. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Like settle, until the condition holds (or fails the test after the timeout). */
    protected static void settleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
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
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Starts an activity as the system would: one that finishes in onCreate goes no further. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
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
        settleUntil("login to finish", login::isFinishing);
        return login;
    }

    /** The text of a view of the latest dialog, or null without one. */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        View view = dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}

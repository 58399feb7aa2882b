package com.melronor.ima;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host (Robolectric) the way a phone's launcher does. It resolves the
 * manifest's launcher intent, drives the activity through its lifecycle as the system would (an
 * activity that finishes in onCreate goes no further), starts each activity that it starts, then
 * prints the texts on the screen (and the address that a web view loaded) and writes a screenshot to
 * target/start.png. As the system does, it runs each service that the app starts (created once, given
 * each start intent), lets time pass on the main looper while the app works, and, when the top
 * activity finishes, brings back the one below with the result that it asked for.
 * <p>
 * Optional: -Dima.steps="type ID TEXT; click ID; row ID N; pick ID N; scan CODE; gps LAT LNG; allow; back;
 * wait SECONDS; net on|off; sign ID; menu; answer ok|cancel; gallery FILE" plays a user's taps on the
 * screen between the start and the screenshot (ID is a view id name of the app's R.id; row taps row N
 * of a list; pick selects item N of a spinner; scan shows the camera a code; gps gives the phone's GPS a
 * fix; allow grants the permissions that the app asks for; net turns the phone's connection on or off;
 * sign strokes a finger across a view; menu taps the action bar's drawer button; answer is the user's
 * answer on the system screen that the app started for a result; gallery picks FILE there).
 * <p>
 * Its name keeps it out of surefire's default test patterns; run it with -Dtest=Start (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The activity that the steps act on, and the one that is printed and drawn.
     */
    private Activity top;
    /** The app's activities that are alive, the top one first. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The intents that the app started for a result. */
    private final List<Intent> forResult = new ArrayList<>();
    /** The activities that were started for a result, with the intent that started them. */
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows across all services, so the first start gets 1.
     */
    private int startId;
    /** The system screen that the app started for a result, and the activity waiting for it. */
    private Intent systemScreen;
    private ActivityController<? extends Activity> waiting;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone that the host plays has a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        String steps = System.getProperty("ima.steps", "");
        // An empty property yields one empty step, which is skipped. A limit of 3 keeps spaces
        // inside the text of "type".
        for (String step : steps.split(";")) {
            String[] w = step.trim().split("\\s+", 3);
            if (w[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            if (w[0].equals("type")) {
                ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : "");
            } else if (w[0].equals("click")) {
                view(w[1]).performClick();
            } else if (w[0].equals("row")) {
                ListView list = (ListView) view(w[1]);
                // No row view is passed; position and id are both N.
                list.performItemClick(null, Integer.parseInt(w[2]), Integer.parseInt(w[2]));
            } else if (w[0].equals("pick")) {
                ((Spinner) view(w[1])).setSelection(Integer.parseInt(w[2]));
            } else if (w[0].equals("scan")) {
                CameraSource.present(w[1]);
            } else if (w[0].equals("allow")) {
                // Grants every permission that the manifest requests.
                shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions);
            } else if (w[0].equals("gps")) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(w[1]));
                fix.setLongitude(Double.parseDouble(w[2]));
                fix.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            } else if (w[0].equals("back")) {
                top.onBackPressed();
            } else if (w[0].equals("net")) {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(w[1].equals("on") ? ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED) : null);
                // The connectivity broadcast is sent only when the connection comes back; going
                // off sends none.
                if (w[1].equals("on")) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            } else if (w[0].equals("sign")) {
                stroke(view(w[1]));
            } else if (w[0].equals("menu")) {
                // Needs an action bar with a custom view holding imageView1, or this throws.
                top.getActionBar().getCustomView().findViewById(
                        top.getResources().getIdentifier("imageView1", "id", top.getPackageName())).performClick();
            } else if (w[0].equals("answer") || w[0].equals("gallery")) {
                Intent data = new Intent();
                if (w[0].equals("gallery")) {
                    Gallery.picture = new File(w[1]).getAbsoluteFile();
                    Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
                    data.setData(Uri.parse("content://media/external/images/media/1"));
                }
                // Any word but "cancel" counts as OK, a gallery file path included.
                int code = w[1].equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                // Needs a system screen that open recorded; with none, waiting is null or stale.
                shadowOf(waiting.get()).receiveResult(systemScreen, code, data);
                // Restarted and resumed, as an activity comes back after a screen covered it.
                waiting.restart().resume().topActivityResumed(true);
                systemScreen = null;
            }
            // "wait N" waits N seconds; every other step is followed by 1.5 seconds.
            settle(w[0].equals("wait") ? Integer.parseInt(w[1]) * 1000 : 1500);
        }
        print();
        screenshot();
    }

    private View view(String idName) {
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Views of a showing dialog come first, since it covers the screen.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        // The screen's content first: the action bar's custom view may use the same id.
        View view = top.findViewById(android.R.id.content).findViewById(id);
        if (view == null) view = top.findViewById(id);
        if (view == null) throw new IllegalStateException("no view " + idName + " on " + top.getClass().getSimpleName());
        return view;
    }

    /** Starts an activity as the system would, then each activity that it starts in turn. */
    private void open(Intent intent) throws Exception {
        // Each pass takes one started intent off the queue, until none is left.
        for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // Requests for a result are collected first, so the check below sees this intent's
            // request. filterEquals ignores extras.
            drainForResult();
            boolean result = forResult.removeIf(intent::filterEquals);
            if (intent.getComponent() == null) {
                // A system screen (a permission request, settings, the SMS app, the gallery): the user
                // answers it (allow, answer, gallery), not the host.
                System.out.println("system screen: " + intent.getAction());
                // A permission request leaves the activity running; "allow" grants it. Other
                // screens asked for a result suspend the activity until "answer" or "gallery".
                if (result && !stack.isEmpty() && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    systemScreen = intent;
                    waiting = stack.peek();
                    waiting.pause().stop();
                }
                continue;
            }
            System.out.println("starting " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            // Remembered so that close hands the result back to the activity below.
            if (result) requests.put(controller.get(), intent);
            if (!controller.get().isFinishing()) {
                if (!stack.isEmpty()) {
                    // The one below stops; one that has finished goes.
                    if (stack.peek().get().isFinishing()) stack.pop().pause().stop().destroy();
                    else stack.peek().pause().stop();
                }
                // Only an activity still alive after onCreate goes on the stack and becomes top.
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
                stack.push(controller);
                top = controller.get();
            }
            idle();
        }
    }

    private void drainForResult() {
        if (top == null) return;
        // Only the top activity's requests are read, since it is the one that can start something.
        for (IntentForResult i; (i = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
            forResult.add(i.intent);
        }
    }

    /** The top activity has finished: it goes, and the one below comes back with its result. */
    private void close() {
        ActivityController<? extends Activity> done = stack.pop();
        done.pause().stop().destroy();
        // Activities below that had already finished go as well, so the one that comes back is
        // alive.
        for (ActivityController<? extends Activity> c; (c = stack.peek()) != null && c.get().isFinishing(); ) {
            stack.pop().destroy();
        }
        if (stack.isEmpty()) return;
        ActivityController<? extends Activity> below = stack.peek();
        // Only an activity started for a result hands its result code and data back.
        Intent request = requests.remove(done.get());
        if (request != null) {
            shadowOf(below.get()).receiveResult(request, shadowOf(done.get()).getResultCode(),
                    shadowOf(done.get()).getResultIntent());
        }
        below.restart().resume().topActivityResumed(true);
        top = below.get();
        System.out.println("back on " + top.getClass().getName());
    }

    /** Each service that the app starts is created once and given each start intent, as the system does. */
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                services.put(name, Robolectric.buildService(cls, intent).create().get());
            }
            // Flags are 0; the service is created only on its first start.
            services.get(name).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs what is due on the main looper, letting its clock move on with the time that passed. */
    private void idle() {
        // Moves the looper's clock on by 50 ms, so delayed posts come due and do not just wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the app's background work finish and runs what it posts, opening any activity it starts. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            runServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) open(next);
            // Only the finishing top of the stack is closed; a finished activity off the stack is
            // left alone.
            if (top != null && top.isFinishing() && !stack.isEmpty() && stack.peek().get() == top) close();
            // Real time passes, so the app's background threads make progress between passes.
            Thread.sleep(50);
        }
    }

    /** A finger stroke across the view, from its left to its right. */
    private static void stroke(View v) {
        long t = SystemClock.uptimeMillis();
        int w = v.getWidth(), h = v.getHeight();
        // From 10% to 90% of the width, zigzagging 20% of the height above and below the middle,
        // with moves 20 ms apart. A view not yet laid out has size 0, and every point lands at its
        // corner.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    w * (0.1f + 0.1f * i), h * (0.5f + (i % 2 == 0 ? 0.2f : -0.2f)), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0));
    }

    private void print() {
        System.out.println("== screen: " + top.getClass().getSimpleName());
        printTexts(top.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printTexts(View v) {
        // Hidden views and everything under them are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
            System.out.println("  web: " + shadowOf((WebView) v).getLastLoadedUrl());
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // An empty field prints its hint in brackets, so that it is not lost.
            if (text.isEmpty() && t.getHint() != null) text = "[" + t.getHint() + "]";
            if (!text.isEmpty()) System.out.println("  " + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    private void screenshot() throws Exception {
        View root = top.getWindow().getDecorView();
        // At least 1×1, since createBitmap rejects a zero size; a white background stands behind
        // transparent views.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // The target directory must exist, or opening the file throws.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}

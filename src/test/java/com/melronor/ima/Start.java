package com.melronor.ima;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host (Robolectric) the way a phone's launcher does. It resolves the
 * manifest's launcher intent, drives the activity through its lifecycle as the system would (an
 * activity that finishes in onCreate goes no further), starts each activity that it starts, then
 * prints the texts on the screen and writes a screenshot to target/start.png.
 * <p>
 * Optional: -Dima.steps="type ID TEXT; click ID; row ID N; pick ID N; scan CODE; gps LAT LNG; allow; back; wait SECONDS" plays a
 * user's taps on the screen between the start and the screenshot (ID is a view id name of the app's
 * R.id; row taps row N of a list; pick selects item N of a spinner; scan shows the camera a code; gps
 * gives the phone's GPS a fix; allow grants the permissions that the app asks for).
 * <p>
 * Its name keeps it out of surefire's default test patterns; run it with -Dtest=Start (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private Activity top;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone that the host plays has a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        String steps = System.getProperty("ima.steps", "");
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
                list.performItemClick(null, Integer.parseInt(w[2]), Integer.parseInt(w[2]));
            } else if (w[0].equals("pick")) {
                ((Spinner) view(w[1])).setSelection(Integer.parseInt(w[2]));
            } else if (w[0].equals("scan")) {
                CameraSource.present(w[1]);
            } else if (w[0].equals("allow")) {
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
            }
            settle(w[0].equals("wait") ? Integer.parseInt(w[1]) * 1000 : 1500);
        }
        print();
        screenshot();
    }

    private View view(String idName) {
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        View view = top.findViewById(id);
        if (view == null) throw new IllegalStateException("no view " + idName + " on " + top.getClass().getSimpleName());
        return view;
    }

    /** Starts an activity as the system would, then each activity that it starts in turn. */
    private void open(Intent intent) throws Exception {
        for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (intent.getComponent() == null) {
                // A system screen (a permission request, settings): the user answers it, not the host.
                System.out.println("system screen: " + intent.getAction());
                continue;
            }
            System.out.println("starting " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
                top = controller.get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's background work finish and runs what it posts, opening any activity it starts. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) open(next);
            Thread.sleep(50);
        }
    }

    private void print() {
        System.out.println("== screen: " + top.getClass().getSimpleName());
        printTexts(top.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}

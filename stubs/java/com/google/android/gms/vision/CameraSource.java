/*
 * Stand-in for Google vision's CameraSource with its barcode detector, written for this project: the
 * camera is a device, so what it "sees" is handed to it by a run or a test through present(value), and
 * every started source reports it to its listener on the main looper.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    public interface Listener {
        void onDetected(Barcode barcode);
    }

    private static final List<CameraSource> started = new ArrayList<CameraSource>();

    private final int facing;
    private final Listener listener;

    /**
     * The context is ignored, while the real source is built with a Detector through
     * CameraSource.Builder.
     */
    public CameraSource(Context context, int facing, Listener listener) {
        this.facing = facing;
        this.listener = listener;
    }

    /**
     * No preview surface is needed, unlike the real start(SurfaceHolder).
     */
    public void start() {
        synchronized (started) {
            if (!started.contains(this)) {
                started.add(this);
            }
        }
    }

    public void stop() {
        synchronized (started) {
            started.remove(this);
        }
    }

    /**
     * Hands the camera a code as if it came into view: each started source's listener gets a new Barcode
     * on the main looper (QR_CODE for a code with non-digits, EAN_13 for 13 digits, CODE_128 otherwise).
     * Returns how many started sources got it.
     */
    public static int present(final String value) {
        final int format = !value.matches("[0-9]*") ? Barcode.QR_CODE
                : value.length() == 13 ? Barcode.EAN_13 : Barcode.CODE_128;
        List<CameraSource> sources;
        synchronized (started) {
            sources = new ArrayList<CameraSource>(started);
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final CameraSource source : sources) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    source.listener.onDetected(new Barcode(format, value));
                }
            });
        }
        return sources.size();
    }
}

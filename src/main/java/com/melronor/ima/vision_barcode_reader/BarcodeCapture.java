package com.melronor.ima.vision_barcode_reader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.melronor.ima.vision_barcode_reader.scanner.BarcodeRetriever;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview fragment that reads codes and reports them to its BarcodeRetriever. It is placed
 * with a {@code <fragment>} tag and configured by its host through the builder setters.
 * <p>
 * The camera runs only while scanning is wanted (after resume() or refresh(true), until
 * stopScanning()) and the fragment itself is resumed. The preview is a plain view: the overlay
 * settings (draw rect, text, flash, auto focus) are kept but draw nothing.
 */
public class BarcodeCapture extends Fragment {

    /**
     * May stay null; every call to it is guarded, so codes arriving without one are dropped.
     */
    private BarcodeRetriever retriever;

    private boolean showDrawRect;
    private boolean supportMultipleScan;
    /**
     * Of these flags only supportMultipleScan changes what is reported; the others are kept, and
     * showFlash can be read back.
     */
    private boolean touchAsCallback;
    private boolean autoFocus;
    private boolean showFlash;
    private boolean shouldShowText;
    private int barcodeFormat = Barcode.ALL_FORMATS;
    /**
     * Read only when the camera starts, so a change applies after refresh(true); barcodeFormat is
     * read per code and applies at once.
     */
    private int cameraFacing = CameraSource.CAMERA_FACING_BACK;

    /** Set by resume() and refresh(true), cleared by stopScanning(). */
    private boolean scanning;
    /** True between this fragment's onResume and onPause. */
    private boolean fragmentResumed;
    /** Denial is reported once per resumed period, so a host that restarts the camera from its
     * own callbacks does not get a second report for the same start. */
    private boolean deniedReported;

    private CameraSource cameraSource;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The system recreates fragments through this empty public constructor, so it must stay.
     */
    public BarcodeCapture() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stands for the camera's preview surface.
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentResumed = true;
        if (scanning)
            startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentResumed = false;
        // Lets the next resumed period report a denial again.
        deniedReported = false;
        // The camera is always released when paused; scanning stays set, so onResume restarts it.
        stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCamera();
    }

    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }

    public BarcodeCapture setShowDrawRect(boolean showDrawRect) {
        this.showDrawRect = showDrawRect;
        return this;
    }

    public BarcodeCapture setSupportMultipleScan(boolean supportMultipleScan) {
        this.supportMultipleScan = supportMultipleScan;
        return this;
    }

    public BarcodeCapture setTouchAsCallback(boolean touchAsCallback) {
        this.touchAsCallback = touchAsCallback;
        return this;
    }

    public BarcodeCapture shouldAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    public BarcodeCapture setShowFlash(boolean showFlash) {
        this.showFlash = showFlash;
        return this;
    }

    /** 0 (Barcode.ALL_FORMATS) accepts every code; otherwise a mask of Barcode formats. */
    public BarcodeCapture setBarcodeFormat(int barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
        return this;
    }

    public BarcodeCapture setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
        return this;
    }

    public BarcodeCapture setShouldShowText(boolean shouldShowText) {
        this.shouldShowText = shouldShowText;
        return this;
    }

    public boolean getShowFlash() {
        return showFlash;
    }

    /**
     * Wants scanning; the camera starts now if this fragment is resumed, else when it resumes.
     */
    public void resume() {
        scanning = true;
        // On a running camera this changes nothing; refresh(true) is what restarts it.
        if (fragmentResumed && cameraSource == null)
            startCamera();
    }

    /**
     * With true, (re)starts the camera so that changed settings apply; with false, only the
     * settings are kept until the next start.
     */
    public void refresh(boolean restart) {
        if (!restart)
            return;
        scanning = true;
        if (fragmentResumed) {
            // Stopped first, because startCamera returns at once while a source exists.
            stopCamera();
            startCamera();
        }
    }

    /** Stops the camera; nothing is reported until resume() or refresh(true). */
    public void stopScanning() {
        scanning = false;
        stopCamera();
    }

    private void startCamera() {
        if (cameraSource != null)
            return;
        Context context = getActivity();
        // Not attached yet: nothing starts, scanning stays wanted and the next onResume tries
        // again.
        if (context == null)
            return;
        // Permission is only checked, never requested here; a grant takes effect at the next
        // onResume, resume() or refresh(true).
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (!deniedReported && retriever != null) {
                deniedReported = true;
                retriever.onPermissionRequestDenied();
            }
            return;
        }
        // Cleared on success so that a later revoked permission is reported again.
        deniedReported = false;
        // Fires on every start that passes the check, restarts included, and before the camera has
        // started.
        if (retriever != null)
            retriever.onPermissionGranded();
        CameraSource source = new CameraSource(context, cameraFacing, new CameraSource.Listener() {
            @Override
            public void onDetected(Barcode barcode) {
                deliver(barcode);
            }
        });
        try {
            source.start();
        } catch (RuntimeException e) {
            if (retriever != null)
                retriever.onRetrievedFailed(e.getMessage() != null ? e.getMessage() : "Camera unavailable");
            return;
        }
        // Assigned only after a successful start, so a failed start leaves it null and a later
        // attempt retries.
        cameraSource = source;
    }

    private void stopCamera() {
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource = null;
        }
    }

    /** Hands a code to the retriever on the main thread, if scanning is still on by then. */
    private void deliver(final Barcode barcode) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report(barcode);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    report(barcode);
                }
            });
        }
    }

    private void report(Barcode barcode) {
        // A null source means the camera stopped after the code was posted, so late codes are
        // dropped.
        if (barcode == null || retriever == null || cameraSource == null)
            return;
        // A code passes when its format shares a bit with the mask.
        if (barcodeFormat != Barcode.ALL_FORMATS && (barcode.format & barcodeFormat) == 0)
            return;
        if (supportMultipleScan) {
            // A new one-item list each time: this mode still reports one code per call.
            List<BarcodeGraphic> graphics = new ArrayList<>();
            graphics.add(new BarcodeGraphic(barcode));
            retriever.onRetrievedMultiple(barcode, graphics);
        } else {
            retriever.onRetrieved(barcode);
        }
    }
}

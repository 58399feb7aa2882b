/*
 * Touch events add to one Path that both onDraw and getSignatureBitmap paint with the same Paint,
 * so the screen and the exported bitmap match. The mEmpty flag tracks whether anything was drawn
 * since construction or clear(), so onSigned fires once per signing rather than per event. The
 * path keeps growing until clear() resets it.
 */
package com.melronor.ima.support.signaturepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad that draws the finger's strokes. The listener hears onSigned when a stroke is drawn and
 * onClear after clear(). getSignatureBitmap gives the strokes on a transparent bitmap of the
 * view's size.
 */
public class SignaturePad extends View {

    public interface OnSignedListener {
        void onSigned();

        void onClear();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * True until the first handled touch; only clear() sets it back.
     */
    private boolean mEmpty = true;
    private OnSignedListener mListener;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3 dp converted to pixels; at density 2.0 that is 6 px.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        mListener = listener;
    }

    public void clear() {
        mPath.reset();
        mEmpty = true;
        invalidate();
        if (mListener != null)
            mListener.onClear();
    }

    public Bitmap getSignatureBitmap() {
        // Before layout the view is 0 by 0, and createBitmap rejects a zero size, so it falls back
        // to a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture mid-stroke; ACTION_UP
                // releases it.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                // A tap alone leaves a dot.
                mPath.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event batches the points since the last one; joining each keeps fast
                // strokes from turning into straight chords.
                for (int i = 0; i < event.getHistorySize(); i++)
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                // Other actions return here, so they neither redraw nor notify.
                return false;
        }
        invalidate();
        // Even a tap's ACTION_DOWN counts as signing.
        if (mEmpty) {
            mEmpty = false;
            if (mListener != null)
                mListener.onSigned();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }
}

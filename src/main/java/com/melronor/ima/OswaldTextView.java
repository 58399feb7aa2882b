/*
 * Applies the Oswald typeface from assets in every constructor, so views inflated from XML and
 * views built in code render alike.
 */
package com.melronor.ima;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the Oswald face (assets/fonts/Oswald-Regular.ttf).
 */
public class OswaldTextView extends TextView {

    public OswaldTextView(Context context) {
        super(context);
        init();
    }

    public OswaldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OswaldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Layout editor previews skip the asset load.
        if (isInEditMode())
            return;
        // Each view loads its own Typeface from assets.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Oswald-Regular.ttf"));
    }
}

/*
 * Stand-in for Calligraphy's CalligraphyContextWrapper, written for this project: the app configures no
 * fonts, so the wrapper only wraps the context and changes nothing.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;

public class CalligraphyContextWrapper extends ContextWrapper {
    private CalligraphyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new CalligraphyContextWrapper(base);
    }
}

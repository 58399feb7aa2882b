/*
 * A pair of callbacks for feedback dialogs; AlertFeedback calls onClick after its OK button closes
 * the dialog.
 */
package com.melronor.ima.support;

public interface FeedBackListener {

    public abstract void onClick();

    public abstract void onCancel();
}

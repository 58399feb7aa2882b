/*
 * Contract for reporting a task's progress: start with initial text, update with any state object,
 * and finish with cancel, failed or success plus a reason. It also has an indeterminate switch and
 * an isAvailable query.
 */
package com.melronor.ima.support;

public interface Feedback {

    public void setIndeterminate(boolean indeterminate);

    public void start(CharSequence initial);

    public void update(Object state);

    public void cancel(CharSequence cancelReason);

    public void failed(CharSequence failedReason);

    public void success(CharSequence successReason);

    public boolean isAvailable();
}

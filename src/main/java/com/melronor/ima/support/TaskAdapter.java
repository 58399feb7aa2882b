package com.melronor.ima.support;

import com.melronor.ima.async.GenericTask;

/**
 * A TaskListener whose callbacks do nothing, so a listener overrides only the steps it needs.
 */
public abstract class TaskAdapter implements TaskListener {

    @Override
    public void onPreExecute(GenericTask task) {
    }

    @Override
    public void onProgressUpdate(GenericTask task, Object param) {
    }

    @Override
    public void onCancelled(GenericTask task) {
    }

    /**
     * Because this is empty, a listener that skips this override silently ignores the task's
     * result.
     */
    @Override
    public void onPostExecute(GenericTask task, TaskResult result) {
    }
}

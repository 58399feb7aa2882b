package com.melronor.ima.async;

import android.os.AsyncTask;

import com.melronor.ima.support.TaskListener;
import com.melronor.ima.support.TaskParams;
import com.melronor.ima.support.TaskResult;
import com.melronor.ima.util.LogUtils;

import org.json.JSONException;

/**
 * An AsyncTask that reports its four steps to a TaskListener. Subclasses only write
 * _doInBackground; a JSONException escaping from it ends the task as FAILED.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

    private TaskListener mListener;

    public void setListener(TaskListener listener) {
        mListener = listener;
    }

    /**
     * JSONException is the only checked exception a subclass may let escape; anything else has to
     * be handled inside _doInBackground.
     */
    protected abstract TaskResult _doInBackground(TaskParams... params) throws JSONException;

    @Override
    protected TaskResult doInBackground(TaskParams... params) {
        // This runs on the worker thread. Turning a JSONException into FAILED means onPostExecute
        // still reaches the listener.
        try {
            return _doInBackground(params);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
            return TaskResult.FAILED;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The listener is optional; without one the task runs but reports nothing.
        if (mListener != null) {
            mListener.onPreExecute(this);
        }
    }

    /**
     * Hands the first published value on as it is, so a String published by a subclass reaches the
     * listener as a String.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (mListener != null && values != null && values.length > 0) {
            mListener.onProgressUpdate(this, values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task gets onCancelled instead of onPostExecute, so a listener must handle
        // both to learn that the task ended.
        super.onCancelled();
        if (mListener != null) {
            mListener.onCancelled(this);
        }
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onPostExecute(this, result);
        }
    }
}

package com.melronor.ima.support;

import com.melronor.ima.async.GenericTask;

/**
 * The listener interface for receiving task events. Use this callback to be
 * notified of four steps:
 * <ol>
 * <li>{@link TaskListener#onPreExecute(GenericTask)}</li>
 * <li>{@link TaskListener#onProgressUpdate(GenericTask, Object)} that is used for
 * returning the progress of the current task</li>
 * <li>{@link TaskListener#onCancelled(GenericTask)}</li>
 * <li>{@link TaskListener#onPostExecute(GenericTask, TaskResult)}</li>
 * </ol>
 * 
 */
public interface TaskListener {
	/*
	 * Listener for Task life cycle.
	 * */

	String getName();

	/**
	 * Called before the task's work begins.
	 */
	void onPreExecute(GenericTask task);

	/**
	 * May be called many times while the task runs; the type of param depends on the task.
	 */
	void onProgressUpdate(GenericTask task, Object param);

	void onCancelled(GenericTask task);

	/**
	 * Receives the final status, including the error kinds listed in TaskResult.
	 */
	void onPostExecute(GenericTask task, TaskResult result);
}

package com.melronor.ima.support;

/**
 * The result status of a task.
 */
public enum TaskResult {
	/**
	 * Outcome handed to TaskListener.onPostExecute; OK is the only success value.
	 */
	OK, FAILED, CANCELLED, NOT_FOLLOWED_ERROR, IO_ERROR, AUTH_ERROR
}

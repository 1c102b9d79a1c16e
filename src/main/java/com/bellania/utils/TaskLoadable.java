/*
 * Callback through which a task reports a progress value to its parent.
 */
package com.bellania.utils;

public interface TaskLoadable {
	public void parentProgressPublish(int progress);
}

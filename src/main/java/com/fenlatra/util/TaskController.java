/*
 * Holds two volatile flags that one thread writes and another reads: the task sets its percent
 * done, and the other side can ask it to stop.
 */
package com.fenlatra.util;

/**
 * Controls a long task that runs in another thread (a download, for example).
 * The task thread reports its progress here, and the user interface thread
 * reads it and may ask the task to abort.
 */
public class TaskController {

	/**
	 * The progress of the task, in percent.
	 */
	private volatile int progress = 0;
	
	/**
	 * True if the task should stop as soon as it can.
	 */
	private volatile boolean aborted = false;
	
	/**
	 * Is called by the task thread when its progress changes.
	 * @param progress the progress of the task, in percent.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	/**
	 * @return the progress of the task, in percent.
	 */
	public int getProgress() {
		return progress;
	}
	
	/**
	 * Asks the task to stop (or lets it go on).
	 * @param aborted true to stop the task.
	 */
	public void setAborted(boolean aborted) {
		// Passing false clears an earlier request, so the same controller can be reused.
		this.aborted = aborted;
	}
	
	/**
	 * @return true if the task was asked to stop.
	 */
	public boolean isAborted() {
		return aborted;
	}
}

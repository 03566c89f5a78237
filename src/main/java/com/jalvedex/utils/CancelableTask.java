package com.jalvedex.utils;

/**
 * A Runnable that does nothing once cancelled, e.g. after being posted with ViewUtils.postDelayed.
 */
public abstract class CancelableTask implements Runnable {
	private volatile boolean canceled = false;

	protected abstract void runTask();

	public void cancel() {
		canceled = true;
	}

	@Override
	public void run() {
		if (!canceled)
			runTask();
	}

	public static void cancelTask(CancelableTask task) {
		if (task != null)
			task.cancel();
	}
}

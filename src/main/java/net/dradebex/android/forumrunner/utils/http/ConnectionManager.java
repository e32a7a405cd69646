/*
 * Keeps a FIFO queue of runnables and a list of running ones, capped at MAX_CONNECTIONS. push
 * queues a runnable and starts one if a slot is free. Each runnable must call didComplete when it
 * is done, because only that frees its slot and starts the next.
 */
package net.dradebex.android.forumrunner.utils.http;

import java.util.ArrayList;

/** Runs queued connections on background threads, a few at a time. */
public class ConnectionManager {
	public static final int MAX_CONNECTIONS = 3;

	private static ConnectionManager instance;

	private ArrayList<Runnable> active = new ArrayList<Runnable>();
	private ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

	/** Whether any connection is queued or running. */
	public synchronized boolean isBusy() {
		return !active.isEmpty() || !queue.isEmpty();
	}

	/**
	 * Starts at most one runnable per call and is called only from synchronized methods, which
	 * guard both lists.
	 */
	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}

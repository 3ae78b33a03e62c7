package com.torrenix.panoptic.driver;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks one at a time, in submission order, on a single thread started by the
 * constructor.
 */
public class BackgroundThreadExecutor extends AbstractExecutorService {

	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private boolean terminated = false;
	private Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Runnable r = queue.take();
						r.run();
					}
				} catch (InterruptedException e) {
				}
			}
		};
		
	public BackgroundThreadExecutor() {
		thread.start();
	}
		
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
			throws InterruptedException {
		return false;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public boolean isShutdown() {
		return terminated;
	}

	@Override
	public List<Runnable> shutdownNow() {
		return null;
	}

	@Override
	public void shutdown() {
		terminated = true;
		// The interrupt wakes the worker out of take(); tasks still queued are never run.
		thread.interrupt();
	}

	@Override
	public void execute(Runnable runnable) {
		// After shutdown, new tasks are dropped without notice.
		if (!terminated) {
			try {
				queue.put(runnable);
			} catch (InterruptedException e) {
			}
		}
	}
}

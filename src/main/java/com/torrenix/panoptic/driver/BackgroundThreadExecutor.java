package com.torrenix.panoptic.driver;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks one at a time, in submission order, on a single thread started by the
 * constructor.
 */
public class BackgroundThreadExecutor extends AbstractExecutorService {

	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private volatile boolean terminated = false;
	private Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Runnable r = queue.take();
						// A task that throws ends only itself; the worker goes on with the next one.
						try {
							r.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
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
		return terminated && !thread.isAlive();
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
	public synchronized void shutdown() {
		terminated = true;
		// Tasks queued before this one still run; then the worker interrupts itself and ends.
		queue.add(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().interrupt();
			}
		});
	}

	@Override
	public synchronized void execute(Runnable runnable) {
		// After shutdown, new tasks are rejected.
		if (terminated) {
			throw new RejectedExecutionException("shut down");
		}
		queue.add(runnable);
	}
}

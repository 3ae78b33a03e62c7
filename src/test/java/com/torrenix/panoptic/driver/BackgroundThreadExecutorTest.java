package com.torrenix.panoptic.driver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The executor's rules: a failing task leaves the worker running; shutdown runs what was queued before it ends. */
public class BackgroundThreadExecutorTest {

	@Test
	public void aFailingTaskLeavesTheWorkerAndShutdownRunsWhatWasQueued() throws Exception {
		BackgroundThreadExecutor executor = new BackgroundThreadExecutor();
		AtomicBoolean released = new AtomicBoolean();
		executor.execute(() -> {
			throw new IllegalStateException("task fails");
		});
		executor.execute(() -> {
			while (!released.get()) {
				Thread.onSpinWait();
			}
		});
		Future<String> queued = executor.submit(() -> "ran");
		executor.shutdown();
		released.set(true);
		assertEquals("ran", queued.get(5, TimeUnit.SECONDS));
	}
}

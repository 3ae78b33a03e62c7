/*
 * Adapts Bindings.awaitFuture into a Callable so that an executor can run it later, with the
 * future and queue fixed at construction. Callers reach it only through factory, which goes
 * through the private create to the private constructor. call then hands both stored values to
 * awaitFuture and returns its result.
 */
package com.torrenix.panoptic.driver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

final class DriverRuntimeBindingsAwaitFutureTask implements Callable {
    private DriverRuntimeBindingsAwaitFutureTask(Future future, BlockingQueue<Object> queue) {
        this.future = future;
        this.queue = queue;
    }

    private static Callable create(Future future, BlockingQueue<Object> queue) {
        return new DriverRuntimeBindingsAwaitFutureTask(future, queue);
    }
    public static Callable factory(Future future, BlockingQueue<Object> queue) {
        return DriverRuntimeBindingsAwaitFutureTask.create(future, queue);
    }

    @Override
    public Object call() {
        try {
            return Bindings.awaitFuture(future, queue);
        }
        catch (Throwable e) {
            // The throw keyword lets the compiler see that this branch ends, because rethrow
            // always throws and never returns a value.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final Future future;
    private final BlockingQueue<Object> queue;
}

/*
 * Wraps a Callable so that, when an executor calls it, the work goes through runtime.callWrapped
 * instead of running the inner Callable directly. call returns whatever callWrapped returns, and a
 * throwable from it leaves with its original type.
 */
package com.torrenix.panoptic.driver;

import java.util.concurrent.Callable;

final class DriverRuntimeCallTask implements Callable {
    private DriverRuntimeCallTask(DriverRuntime runtime, Callable callable) {
        this.runtime = runtime;
        this.callable = callable;
    }

    private static Callable create(DriverRuntime runtime, Callable callable) {
        return new DriverRuntimeCallTask(runtime, callable);
    }
    public static Callable factory(DriverRuntime runtime, Callable callable) {
        return DriverRuntimeCallTask.create(runtime, callable);
    }

    @Override
    public Object call() {
        try {
            return runtime.callWrapped(callable);
        }
        catch (Throwable e) {
            // throw before rethrow tells the compiler that this path ends, even though rethrow
            // never returns.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final DriverRuntime runtime;
    private final Callable callable;
}

/*
 * Adapts a Runnable to the Callable interface by handing it to the static
 * DriverRuntime.callRunnable, so it can be submitted wherever a Callable is required. The Object
 * from callRunnable is returned as is, and failures keep their original type.
 */
package com.torrenix.panoptic.driver;

import java.util.concurrent.Callable;

final class DriverRuntimeRunnableCall implements Callable {
    private DriverRuntimeRunnableCall(Runnable runnable) {
        this.runnable = runnable;
    }

    private static Callable create(Runnable runnable) {
        return new DriverRuntimeRunnableCall(runnable);
    }
    public static Callable factory(Runnable runnable) {
        return DriverRuntimeRunnableCall.create(runnable);
    }

    @Override
    public Object call() {
        try {
            return DriverRuntime.callRunnable(runnable);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final Runnable runnable;
}

package com.torrenix.panoptic.driver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Callable pairing a Future with a BlockingQueue; call() returns whatever Bindings._lambda$null$33
 * returns for the two.
 */
final class DriverRuntime$Bindings$$Lambda$24
implements Callable {
    private final Future future;
    private final BlockingQueue queue;

    private DriverRuntime$Bindings$$Lambda$24(Future future, BlockingQueue blockingQueue) {
        this.future = future;
        this.queue = blockingQueue;
    }

    private static Callable getLambda(Future future, BlockingQueue blockingQueue) {
        return new DriverRuntime$Bindings$$Lambda$24(future, blockingQueue);
    }

    public static Callable lambdaFactory$(Future future, BlockingQueue blockingQueue) {
        return new DriverRuntime$Bindings$$Lambda$24(future, blockingQueue);
    }

    @Override
    public Object call() {
        // Checked exceptions from the target pass through rethrow unwrapped, so the caller sees
        // the same type the target threw.
        try {
            return DriverRuntime.Bindings._lambda$null$33(this.future, this.queue);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

package com.torrenix.panoptic.driver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Callable pairing the connect Future with the write queue; call() returns whatever Bindings.tcpRunner
 * returns for the two.
 */
final class DriverRuntimeBindingsTcpRunnerTask implements Callable {
    private final Future connect;
    private final BlockingQueue queue;

    private DriverRuntimeBindingsTcpRunnerTask(Future connect, BlockingQueue queue) {
        this.connect = connect;
        this.queue = queue;
    }

    public static Callable factory(Future connect, BlockingQueue queue) {
        return new DriverRuntimeBindingsTcpRunnerTask(connect, queue);
    }

    @Override
    public Object call() {
        // Checked exceptions from the target pass through rethrow unwrapped, so the caller sees
        // the same type the target threw.
        try {
            return DriverRuntime.Bindings.tcpRunner(this.connect, this.queue);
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

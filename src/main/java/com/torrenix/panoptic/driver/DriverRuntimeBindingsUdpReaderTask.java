package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable that runs Bindings.udpReader for one socket. The connect future, socket and both tables are
 * captured now and used only when call() runs.
 */
final class DriverRuntimeBindingsUdpReaderTask implements Callable {
    private DriverRuntimeBindingsUdpReaderTask(Future connect, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        // connect is a Future supplied from outside. This class itself neither waits on it nor
        // cancels it.
        this.connect = connect;
        // The same socket object later reaches udpReader, so closing it before call() runs is
        // visible there.
        this.socket = socket;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    private static Callable  create(Future connect, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsUdpReaderTask(connect, socket, runtime, callbacks, connection);
    }
    public static Callable factory(Future connect, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return DriverRuntimeBindingsUdpReaderTask.create(connect, socket, runtime, callbacks, connection);
    }

    @Override
    public Object call() {
        try {
            return Bindings.udpReader(connect, socket, runtime, callbacks, connection);
        }
        catch (Throwable e) {
            // Failures from udpReader propagate unwrapped, checked ones included.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final Future connect;
    private final MulticastSocket socket;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;
}

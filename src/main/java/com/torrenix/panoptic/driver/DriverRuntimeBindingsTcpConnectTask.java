package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.Callable;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable capturing a socket, the host, the port, the runtime and two Lua tables; call() forwards
 * them to Bindings.tcpConnect and returns its result unchanged.
 */
final class DriverRuntimeBindingsTcpConnectTask implements Callable {
    private final Socket socket;
    private final String host;
    /**
     * Boxed, so it can be null; it reaches the target as given.
     */
    private final Double port;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;

    private DriverRuntimeBindingsTcpConnectTask(Socket socket, String host, Double port, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.socket = socket;
        this.host = host;
        this.port = port;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    public static Callable factory(Socket socket, String host, Double port, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsTcpConnectTask(socket, host, port, runtime, callbacks, connection);
    }

    @Override
    public Object call() {
        // This call() declares no exceptions, yet the target may throw checked ones; the catch
        // passes them through rethrow, so a Future running this records the original throwable,
        // not a wrapper.
        try {
            return DriverRuntime.Bindings.tcpConnect(this.socket, this.host, this.port, this.runtime, this.callbacks, this.connection);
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

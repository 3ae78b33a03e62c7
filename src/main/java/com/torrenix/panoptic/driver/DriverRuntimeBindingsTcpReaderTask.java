/*
 * Packs what Bindings.tcpReader needs into a Callable so the read can be handed to an executor.
 * factory builds one instance per connection, and call() passes the captured futures, socket,
 * runtime and tables along unchanged, returning tcpReader's result.
 */
package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable capturing the connect and runner futures, a socket, the runtime and two Lua tables, all forwarded to
 * Bindings.tcpReader.
 */
final class DriverRuntimeBindingsTcpReaderTask implements Callable {
    private final Future connect;
    private final Socket socket;
    /**
     * Unlike the close function, which takes all three futures first, this constructor and factory
     * take socket between connect and runner.
     */
    private final Future runner;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;

    private DriverRuntimeBindingsTcpReaderTask(Future connect, Socket socket, Future runner, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.connect = connect;
        this.socket = socket;
        this.runner = runner;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    public static Callable factory(Future connect, Socket socket, Future runner, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsTcpReaderTask(connect, socket, runner, runtime, callbacks, connection);
    }

    @Override
    public Object call() {
        try {
            return DriverRuntime.Bindings.tcpReader(this.connect, this.socket, this.runner, this.runtime, this.callbacks, this.connection);
        }
        catch (Throwable throwable) {
            // If this Callable was submitted to an ExecutorService, what is rethrown here reaches
            // Future.get wrapped in an ExecutionException.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

/*
 * Gives Lua code a function that forwards to Bindings.tcpClose the per-connection state captured
 * by factory: three futures, a socket, the runtime and two tables. Each call passes that same
 * state, plus the frame and argument count, and returns whatever int tcpClose returns.
 */
package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.Future;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction capturing the connect, runner and reader futures, a socket, the runtime and two tables; each Lua call
 * forwards them with the frame and argument count to Bindings.tcpClose.
 */
final class DriverRuntimeBindingsTcpCloseFunction implements DriverRuntime.Bindings.UnsafeJavaFunction {
    /**
     * The futures are held by reference only; this class never waits on or cancels them, so
     * tcpClose sees them in whatever state other code has left them.
     */
    private final Future connect;
    private final Future runner;
    private final Future reader;
    private final Socket socket;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;

    private DriverRuntimeBindingsTcpCloseFunction(Future connect, Future runner, Future reader, Socket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.connect = connect;
        this.runner = runner;
        this.reader = reader;
        this.socket = socket;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction factory(Future connect, Future runner, Future reader, Socket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsTcpCloseFunction(connect, runner, reader, socket, runtime, callbacks, connection);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            // Repeated Lua calls all reach tcpClose with the same socket and futures, because the
            // fields are final and set once.
            return DriverRuntime.Bindings.tcpClose(this.connect, this.runner, this.reader, this.socket, this.runtime, this.callbacks, this.connection, callFrame, nArguments);
        }
        catch (Throwable throwable) {
            // rethrow always throws, so checked exceptions from tcpClose escape call() although it
            // declares none; the outer throw only satisfies Java's return rule.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

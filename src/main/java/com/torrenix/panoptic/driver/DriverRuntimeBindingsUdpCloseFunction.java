package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.Future;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Lua-callable close bound to the connect, runner and reader futures, socket and tables of one
 * connection, all fixed at construction.
 */
final class DriverRuntimeBindingsUdpCloseFunction implements UnsafeJavaFunction {
    private DriverRuntimeBindingsUdpCloseFunction(Future connect, Future runner, Future reader, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        // The futures are stored as given. Whether they are cancelled or awaited, and in what
        // order, is decided by udpClose.
        this.connect = connect;
        this.runner = runner;
        this.reader = reader;
        this.socket = socket;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    private static UnsafeJavaFunction create(Future connect, Future runner, Future reader, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsUdpCloseFunction(connect, runner, reader, socket, runtime, callbacks, connection);
    }
    public static UnsafeJavaFunction factory(Future connect, Future runner, Future reader, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return DriverRuntimeBindingsUdpCloseFunction.create(connect, runner, reader, socket, runtime, callbacks, connection);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            // This class keeps no flag of its own, so a second call passes the same futures and
            // socket to udpClose again.
            return Bindings.udpClose(connect, runner, reader, socket, runtime, callbacks, connection, callFrame, nArguments);
        }
        catch (Throwable e) {
            // Checked failures from udpClose pass through with their original type, because the
            // override declares none.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final Future connect;
    private final Future runner;
    private final Future reader;
    private final MulticastSocket socket;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;
}

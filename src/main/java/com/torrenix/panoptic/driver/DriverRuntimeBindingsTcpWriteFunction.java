package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction that lets Lua code reach Bindings.tcpWrite with a captured queue,
 * socket, runtime and two tables, plus the current call frame and argument count.
 */
final class DriverRuntimeBindingsTcpWriteFunction implements DriverRuntime.Bindings.UnsafeJavaFunction {
    private final BlockingQueue queue;
    private final Socket socket;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;

    private DriverRuntimeBindingsTcpWriteFunction(BlockingQueue queue, Socket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.queue = queue;
        this.socket = socket;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction factory(BlockingQueue queue, Socket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsTcpWriteFunction(queue, socket, runtime, callbacks, connection);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // Exceptions from the target are not declared by call(); rethrow passes them on unchanged
        // so they reach the caller of this function as thrown.
        try {
            return DriverRuntime.Bindings.tcpWrite(this.queue, this.socket, this.runtime, this.callbacks, this.connection, callFrame, nArguments);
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

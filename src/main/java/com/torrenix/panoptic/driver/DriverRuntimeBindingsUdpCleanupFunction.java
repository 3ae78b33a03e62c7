package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.Future;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Lua-callable cleanup bound to the read and write futures, handle, socket and tables of one
 * connection, all fixed at construction.
 */
final class DriverRuntimeBindingsUdpCleanupFunction implements UnsafeJavaFunction {
    //region Constructors
    private DriverRuntimeBindingsUdpCleanupFunction(Future readFuture, Future writeFuture, Future handle, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        // The futures are stored as given. Whether they are cancelled or awaited, and in what
        // order, is decided by udpCleanup.
        this.readFuture = readFuture;
        this.writeFuture = writeFuture;
        this.handle = handle;
        this.socket = socket;
        this.runtime = runtime;
        this.globalFunctions = globalFunctions;
        this.globalState = globalState;
    }
    //endregion

    //region Factories
    private static UnsafeJavaFunction create(Future readFuture, Future writeFuture, Future handle, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return new DriverRuntimeBindingsUdpCleanupFunction(readFuture, writeFuture, handle, socket, runtime, globalFunctions, globalState);
    }
    public static UnsafeJavaFunction factory(Future readFuture, Future writeFuture, Future handle, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return DriverRuntimeBindingsUdpCleanupFunction.create(readFuture, writeFuture, handle, socket, runtime, globalFunctions, globalState);
    }
    //endregion

    //region UnsafeJavaFunction
    @Override
    public int call(LuaCallFrame callFrame, int i) {
        try {
            // This class keeps no flag of its own, so a second call passes the same futures and
            // socket to udpCleanup again.
            return Bindings.udpCleanup(readFuture, writeFuture, handle, socket, runtime, globalFunctions, globalState, callFrame, i);
        }
        catch (Throwable e) {
            // Checked failures from udpCleanup pass through with their original type, because the
            // override declares none.
            throw rethrow(e);
        }
    }
    //endregion

    //region Helpers
    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    //endregion

    //region Fields
    private final Future readFuture;
    private final Future writeFuture;
    private final Future handle;
    private final MulticastSocket socket;
    private final DriverRuntime runtime;
    private final KahluaTable globalFunctions;
    private final KahluaTable globalState;
    //endregion
}

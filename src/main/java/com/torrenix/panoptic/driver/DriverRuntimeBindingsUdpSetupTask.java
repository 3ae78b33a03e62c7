package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable that runs Bindings.udpSetup for one socket. The handle, socket and both tables are
 * captured now and used only when call() runs.
 */
final class DriverRuntimeBindingsUdpSetupTask implements Callable {
    //region Constructors
    private DriverRuntimeBindingsUdpSetupTask(Future handle, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        // handle is a Future supplied from outside. This class itself neither waits on it nor
        // cancels it.
        this.handle = handle;
        // The same socket object later reaches udpSetup, so closing it before call() runs is
        // visible there.
        this.socket = socket;
        this.runtime = runtime;
        this.globalFunctions = globalFunctions;
        this.globalState = globalState;
    }
    //endregion

    //region Factories
    private static Callable  create(Future handle, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return new DriverRuntimeBindingsUdpSetupTask(handle, socket, runtime, globalFunctions, globalState);
    }
    public static Callable factory(Future handle, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return DriverRuntimeBindingsUdpSetupTask.create(handle, socket, runtime, globalFunctions, globalState);
    }
    //endregion

    //region Callable
    @Override
    public Object call() {
        try {
            return Bindings.udpSetup(handle, socket, runtime, globalFunctions, globalState);
        }
        catch (Throwable e) {
            // Failures from udpSetup propagate unwrapped, checked ones included.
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
    private final Future handle;
    private final MulticastSocket socket;
    private final DriverRuntime runtime;
    private final KahluaTable globalFunctions;
    private final KahluaTable globalState;
    //endregion
}

package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.BlockingQueue;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Lua-callable read bound to one socket and its input queue. Each call forwards the frame and
 * argument count, along with all captured state, to Bindings.udpRead.
 */
final class DriverRuntimeBindingsUdpReadFunction implements UnsafeJavaFunction {
    //region Constructors
    private DriverRuntimeBindingsUdpReadFunction(BlockingQueue<Object> inputQueue, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        // inputQueue is shared by reference with whatever feeds it. This class neither fills it
        // nor drains it directly.
        this.inputQueue = inputQueue;
        this.socket = socket;
        this.runtime = runtime;
        this.globalFunctions = globalFunctions;
        // The tables are held by reference, not copied, so each call sees their current contents.
        this.globalState = globalState;
    }
    //endregion

    //region Factories
    private static UnsafeJavaFunction create(BlockingQueue<Object> inputQueue, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return new DriverRuntimeBindingsUdpReadFunction(inputQueue, socket, runtime, globalFunctions, globalState);
    }
    public static UnsafeJavaFunction factory(BlockingQueue<Object> inputQueue, MulticastSocket socket, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return DriverRuntimeBindingsUdpReadFunction.create(inputQueue, socket, runtime, globalFunctions, globalState);
    }
    //endregion

    //region UnsafeJavaFunction
    @Override
    public int call(LuaCallFrame callFrame, int i) {
        try {
            return Bindings.udpRead(inputQueue, socket, runtime, globalFunctions, globalState, callFrame, i);
        }
        catch (Throwable e) {
            // Checked failures from udpRead pass through with their original type, because the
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
    private final BlockingQueue<Object> inputQueue;
    private final MulticastSocket socket;
    private final DriverRuntime runtime;
    private final KahluaTable globalFunctions;
    private final KahluaTable globalState;
    //endregion
}

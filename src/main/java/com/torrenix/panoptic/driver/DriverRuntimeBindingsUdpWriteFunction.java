package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.BlockingQueue;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Lua-callable write bound to one socket and its write queue. Each call forwards the frame and
 * argument count, along with all captured state, to Bindings.udpWrite.
 */
final class DriverRuntimeBindingsUdpWriteFunction implements UnsafeJavaFunction {
    private DriverRuntimeBindingsUdpWriteFunction(BlockingQueue<Object> queue, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        // queue is shared by reference with whatever feeds it. This class neither fills it
        // nor drains it directly.
        this.queue = queue;
        this.socket = socket;
        this.runtime = runtime;
        this.callbacks = callbacks;
        // The tables are held by reference, not copied, so each call sees their current contents.
        this.connection = connection;
    }

    private static UnsafeJavaFunction create(BlockingQueue<Object> queue, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsUdpWriteFunction(queue, socket, runtime, callbacks, connection);
    }
    public static UnsafeJavaFunction factory(BlockingQueue<Object> queue, MulticastSocket socket, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return DriverRuntimeBindingsUdpWriteFunction.create(queue, socket, runtime, callbacks, connection);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            return Bindings.udpWrite(queue, socket, runtime, callbacks, connection, callFrame, nArguments);
        }
        catch (Throwable e) {
            // Checked failures from udpWrite pass through with their original type, because the
            // override declares none.
            throw rethrow(e);
        }

    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final BlockingQueue<Object> queue;
    private final MulticastSocket socket;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;
}

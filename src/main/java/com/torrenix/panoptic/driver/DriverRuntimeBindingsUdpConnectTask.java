/*
 * Packs every input that Bindings.udpConnectTask needs into a Callable, so the connect work can be
 * handed to an executor and run later. The constructor only stores the values. call passes all
 * eleven to udpConnectTask in the same order and returns its result. Any throwable that
 * udpConnectTask raises leaves with its original type.
 */
package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.Callable;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Creation goes through factory and the private create, so each task is a new instance with its
 * own fixed arguments.
 */
final class DriverRuntimeBindingsUdpConnectTask implements Callable {
    private DriverRuntimeBindingsUdpConnectTask(String localAddr, Double localPort, MulticastSocket socket, String remoteAddr, Double remotePort, String group, boolean loopback, boolean reuseAddr, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.localAddr = localAddr;
        // localPort and remotePort stay boxed Doubles and are passed on unconverted. No null, range
        // or whole-number check happens here.
        this.localPort = localPort;
        // The socket is held by reference, so the task acts on the same MulticastSocket object
        // that was passed in, not a new one.
        this.socket = socket;
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
        this.group = group;
        // loopback and reuseAddr are primitives, so their values are fixed here, and later changes
        // to the caller's variables do not reach the task.
        this.loopback = loopback;
        this.reuseAddr = reuseAddr;
        this.runtime = runtime;
        // callbacks and connection are shared table references, not copies, so the task
        // sees any changes made to them before it runs.
        this.callbacks = callbacks;
        this.connection = connection;
    }

    private static Callable create(String localAddr, Double localPort, MulticastSocket socket, String remoteAddr, Double remotePort, String group, boolean loopback, boolean reuseAddr, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsUdpConnectTask(localAddr, localPort, socket, remoteAddr, remotePort, group, loopback, reuseAddr, runtime, callbacks, connection);
    }
    public static Callable factory(String localAddr, Double localPort, MulticastSocket socket, String remoteAddr, Double remotePort, String group, boolean loopback, boolean reuseAddr, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return DriverRuntimeBindingsUdpConnectTask.create(localAddr, localPort, socket, remoteAddr, remotePort, group, loopback, reuseAddr, runtime, callbacks, connection);
    }

    @Override
    public Object call() {
        try {
            // This argument list holds three Strings (localAddr, remoteAddr, group) and two
            // Doubles, so swapping two values of the same type still compiles. The order must
            // match udpConnectTask's parameters exactly.
            return Bindings.udpConnectTask(localAddr, localPort, socket, remoteAddr, remotePort, group, loopback, reuseAddr, runtime, callbacks, connection);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final String localAddr;
    private final Double localPort;
    private final MulticastSocket socket;
    private final String remoteAddr;
    private final Double remotePort;
    private final String group;
    private final boolean loopback;
    private final boolean reuseAddr;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;
}

/*
 * Defers one Bindings.tcpSend call for a fixed socket and payload into a Runnable, so the send can
 * run on another thread. It holds no other state.
 */
package com.torrenix.panoptic.driver;

import java.net.Socket;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Runnable capturing a socket, a byte array, the runtime and two tables for
 * Bindings.tcpSend.
 */
final class DriverRuntimeBindingsTcpSendTask implements Runnable {
    private final Socket socket;
    /**
     * The array is kept by reference, so changes made to it before run() are what tcpSend sends.
     */
    private final byte[] bytes;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;

    private DriverRuntimeBindingsTcpSendTask(Socket socket, byte[] bytes, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.socket = socket;
        this.bytes = bytes;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    public static Runnable factory(Socket socket, byte[] bytes, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsTcpSendTask(socket, bytes, runtime, callbacks, connection);
    }

    @Override
    public void run() {
        // There is no rethrow wrapper here, so only unchecked failures from tcpSend leave run(),
        // on whichever thread runs it.
        DriverRuntime.Bindings.tcpSend(this.socket, this.bytes, this.runtime, this.callbacks, this.connection);
    }
}

package com.torrenix.panoptic.driver;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Runnable that holds a multicast socket, a packet, the runtime and two Lua tables, and hands them
 * all to Bindings.udpSend when run.
 */
final class DriverRuntimeBindingsUdpSendTask implements Runnable {
    private final MulticastSocket socket;
    private final DatagramPacket packet;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;

    private DriverRuntimeBindingsUdpSendTask(MulticastSocket socket, DatagramPacket packet, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.socket = socket;
        this.packet = packet;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    public static Runnable factory(MulticastSocket socket, DatagramPacket packet, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsUdpSendTask(socket, packet, runtime, callbacks, connection);
    }

    @Override
    public void run() {
        // Unchecked exceptions leave run() on whatever thread executes it.
        DriverRuntime.Bindings.udpSend(this.socket, this.packet, this.runtime, this.callbacks, this.connection);
    }
}

package com.torrenix.panoptic.driver;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Runnable that holds a multicast socket, a packet, the runtime and two Lua tables, and hands them
 * all to Bindings._lambda$null$42 when run.
 */
final class DriverRuntime$Bindings$$Lambda$22
implements Runnable {
    private final MulticastSocket socket;
    private final DatagramPacket packet;
    private final DriverRuntime runtime;
    private final KahluaTable table;
    private final KahluaTable otherTable;

    private DriverRuntime$Bindings$$Lambda$22(MulticastSocket multicastSocket, DatagramPacket datagramPacket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        this.socket = multicastSocket;
        this.packet = datagramPacket;
        this.runtime = driverRuntime;
        this.table = kahluaTable;
        this.otherTable = kahluaTable2;
    }

    private static Runnable getLambda(MulticastSocket multicastSocket, DatagramPacket datagramPacket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$22(multicastSocket, datagramPacket, driverRuntime, kahluaTable, kahluaTable2);
    }

    public static Runnable lambdaFactory$(MulticastSocket multicastSocket, DatagramPacket datagramPacket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$22(multicastSocket, datagramPacket, driverRuntime, kahluaTable, kahluaTable2);
    }

    @Override
    public void run() {
        // Arguments go in capture order; swapping table and otherTable here changes which table
        // the target treats as first. Unchecked exceptions leave run() on whatever thread executes
        // it.
        DriverRuntime.Bindings._lambda$null$42(this.socket, this.packet, this.runtime, this.table, this.otherTable);
    }
}

package com.torrenix.panoptic.driver;

import java.net.Socket;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Runnable capturing a socket, a byte array, the runtime and two tables for
 * Bindings._lambda$null$35.
 */
final class DriverRuntime$Bindings$$Lambda$28
implements Runnable {
    private final Socket socket;
    /**
     * The array reference is stored as given, not copied, so changes made to it before run()
     * executes are seen by the target.
     */
    private final byte[] bytes;
    private final DriverRuntime runtime;
    private final KahluaTable table;
    private final KahluaTable otherTable;

    private DriverRuntime$Bindings$$Lambda$28(Socket socket, byte[] byArray, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        this.socket = socket;
        this.bytes = byArray;
        this.runtime = driverRuntime;
        this.table = kahluaTable;
        this.otherTable = kahluaTable2;
    }

    private static Runnable getLambda(Socket socket, byte[] byArray, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$28(socket, byArray, driverRuntime, kahluaTable, kahluaTable2);
    }

    public static Runnable lambdaFactory$(Socket socket, byte[] byArray, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$28(socket, byArray, driverRuntime, kahluaTable, kahluaTable2);
    }

    @Override
    public void run() {
        DriverRuntime.Bindings._lambda$null$35(this.socket, this.bytes, this.runtime, this.table, this.otherTable);
    }
}

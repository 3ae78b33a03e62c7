package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction that lets Lua code reach Bindings._lambda$null$36 with a captured queue,
 * socket, runtime and two tables, plus the current call frame and argument count.
 */
final class DriverRuntime$Bindings$$Lambda$26
implements DriverRuntime.Bindings.UnsafeJavaFunction {
    private final BlockingQueue queue;
    private final Socket socket;
    private final DriverRuntime runtime;
    private final KahluaTable table;
    private final KahluaTable otherTable;

    private DriverRuntime$Bindings$$Lambda$26(BlockingQueue blockingQueue, Socket socket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        this.queue = blockingQueue;
        this.socket = socket;
        this.runtime = driverRuntime;
        this.table = kahluaTable;
        this.otherTable = kahluaTable2;
    }

    private static DriverRuntime.Bindings.UnsafeJavaFunction getLambda(BlockingQueue blockingQueue, Socket socket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$26(blockingQueue, socket, driverRuntime, kahluaTable, kahluaTable2);
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction lambdaFactory$(BlockingQueue blockingQueue, Socket socket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$26(blockingQueue, socket, driverRuntime, kahluaTable, kahluaTable2);
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        // Exceptions from the target are not declared by call(); rethrow passes them on unchanged
        // so they reach the caller of this function as thrown.
        try {
            return DriverRuntime.Bindings._lambda$null$36(this.queue, this.socket, this.runtime, this.table, this.otherTable, luaCallFrame, n);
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

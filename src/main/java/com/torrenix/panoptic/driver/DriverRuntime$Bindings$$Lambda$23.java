package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.Callable;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable capturing a socket, a string, a Double, the runtime and two Lua tables; call() forwards
 * them to Bindings._lambda$null$32 and returns its result unchanged.
 */
final class DriverRuntime$Bindings$$Lambda$23
implements Callable {
    private final Socket socket;
    private final String text;
    /**
     * Boxed, so it can be null; it reaches the target as given.
     */
    private final Double number;
    private final DriverRuntime runtime;
    private final KahluaTable table;
    private final KahluaTable otherTable;

    private DriverRuntime$Bindings$$Lambda$23(Socket socket, String string, Double d, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        this.socket = socket;
        this.text = string;
        this.number = d;
        this.runtime = driverRuntime;
        this.table = kahluaTable;
        this.otherTable = kahluaTable2;
    }

    private static Callable getLambda(Socket socket, String string, Double d, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$23(socket, string, d, driverRuntime, kahluaTable, kahluaTable2);
    }

    public static Callable lambdaFactory$(Socket socket, String string, Double d, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$23(socket, string, d, driverRuntime, kahluaTable, kahluaTable2);
    }

    @Override
    public Object call() {
        // This call() declares no exceptions, yet the target may throw checked ones; the catch
        // passes them through rethrow, so a Future running this records the original throwable,
        // not a wrapper.
        try {
            return DriverRuntime.Bindings._lambda$null$32(this.socket, this.text, this.number, this.runtime, this.table, this.otherTable);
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

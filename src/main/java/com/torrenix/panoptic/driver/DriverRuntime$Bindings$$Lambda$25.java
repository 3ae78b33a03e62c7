package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable capturing two futures, a socket, the runtime and two Lua tables, all forwarded to
 * Bindings._lambda$null$34.
 */
final class DriverRuntime$Bindings$$Lambda$25
implements Callable {
    private final Future future;
    private final Socket socket;
    /**
     * Order matters: future goes first and otherFuture third, matching the target's parameters;
     * swapping the fields swaps the target's view of the two.
     */
    private final Future otherFuture;
    private final DriverRuntime runtime;
    private final KahluaTable table;
    private final KahluaTable otherTable;

    private DriverRuntime$Bindings$$Lambda$25(Future future, Socket socket, Future future2, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        this.future = future;
        this.socket = socket;
        this.otherFuture = future2;
        this.runtime = driverRuntime;
        this.table = kahluaTable;
        this.otherTable = kahluaTable2;
    }

    private static Callable getLambda(Future future, Socket socket, Future future2, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$25(future, socket, future2, driverRuntime, kahluaTable, kahluaTable2);
    }

    public static Callable lambdaFactory$(Future future, Socket socket, Future future2, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$25(future, socket, future2, driverRuntime, kahluaTable, kahluaTable2);
    }

    @Override
    public Object call() {
        // Any throwable from the target, checked or not, leaves call() unchanged through rethrow.
        try {
            return DriverRuntime.Bindings._lambda$null$34(this.future, this.socket, this.otherFuture, this.runtime, this.table, this.otherTable);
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

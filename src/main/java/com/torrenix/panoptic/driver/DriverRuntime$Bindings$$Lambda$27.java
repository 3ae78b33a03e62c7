package com.torrenix.panoptic.driver;

import java.net.Socket;
import java.util.concurrent.Future;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction capturing three futures, a socket, the runtime and two tables; each Lua call
 * forwards them with the frame and argument count to Bindings._lambda$null$37.
 */
final class DriverRuntime$Bindings$$Lambda$27
implements DriverRuntime.Bindings.UnsafeJavaFunction {
    /**
     * The three futures are passed positionally as future, otherFuture, lastFuture; the target
     * tells them apart only by that order.
     */
    private final Future future;
    private final Future otherFuture;
    private final Future lastFuture;
    private final Socket socket;
    private final DriverRuntime runtime;
    private final KahluaTable table;
    private final KahluaTable otherTable;

    private DriverRuntime$Bindings$$Lambda$27(Future future, Future future2, Future future3, Socket socket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        this.future = future;
        this.otherFuture = future2;
        this.lastFuture = future3;
        this.socket = socket;
        this.runtime = driverRuntime;
        this.table = kahluaTable;
        this.otherTable = kahluaTable2;
    }

    private static DriverRuntime.Bindings.UnsafeJavaFunction getLambda(Future future, Future future2, Future future3, Socket socket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$27(future, future2, future3, socket, driverRuntime, kahluaTable, kahluaTable2);
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction lambdaFactory$(Future future, Future future2, Future future3, Socket socket, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$27(future, future2, future3, socket, driverRuntime, kahluaTable, kahluaTable2);
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        try {
            // Checked exceptions from the target are rethrown as is through rethrow, with no
            // wrapping.
            return DriverRuntime.Bindings._lambda$null$37(this.future, this.otherFuture, this.lastFuture, this.socket, this.runtime, this.table, this.otherTable, luaCallFrame, n);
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

package com.torrenix.panoptic.driver;

import com.squareup.okhttp.Call;

import java.util.concurrent.Callable;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable holding an OkHttp Call with the runtime and two Lua tables; call() returns the result
 * of Bindings._lambda$null$29 for them.
 */
final class DriverRuntime$Bindings$$Lambda$29
implements Callable {
    private final Call call;
    private final DriverRuntime runtime;
    private final KahluaTable table;
    private final KahluaTable otherTable;

    private DriverRuntime$Bindings$$Lambda$29(Call call, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        this.call = call;
        this.runtime = driverRuntime;
        this.table = kahluaTable;
        this.otherTable = kahluaTable2;
    }

    private static Callable getLambda(Call call, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$29(call, driverRuntime, kahluaTable, kahluaTable2);
    }

    public static Callable lambdaFactory$(Call call, DriverRuntime driverRuntime, KahluaTable kahluaTable, KahluaTable kahluaTable2) {
        return new DriverRuntime$Bindings$$Lambda$29(call, driverRuntime, kahluaTable, kahluaTable2);
    }

    @Override
    public Object call() {
        try {
            // Checked exceptions thrown by the target leave call() through rethrow exactly as
            // thrown, so a Future running this reports the original type.
            return DriverRuntime.Bindings._lambda$null$29(this.call, this.runtime, this.table, this.otherTable);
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

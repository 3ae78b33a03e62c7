package com.torrenix.panoptic.driver;

import com.squareup.okhttp.Call;

import java.util.concurrent.Callable;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Callable holding an OkHttp Call with the runtime and two Lua tables; call() returns the result
 * of Bindings.httpRequest for them.
 */
final class DriverRuntimeBindingsHttpRequestTask implements Callable {
    private final Call call;
    private final DriverRuntime runtime;
    private final KahluaTable callbacks;
    private final KahluaTable connection;

    private DriverRuntimeBindingsHttpRequestTask(Call call, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        this.call = call;
        this.runtime = runtime;
        this.callbacks = callbacks;
        this.connection = connection;
    }

    public static Callable factory(Call call, DriverRuntime runtime, KahluaTable callbacks, KahluaTable connection) {
        return new DriverRuntimeBindingsHttpRequestTask(call, runtime, callbacks, connection);
    }

    @Override
    public Object call() {
        try {
            // Checked exceptions thrown by the target leave call() through rethrow exactly as
            // thrown, so a Future running this reports the original type.
            return DriverRuntime.Bindings.httpRequest(this.call, this.runtime, this.callbacks, this.connection);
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

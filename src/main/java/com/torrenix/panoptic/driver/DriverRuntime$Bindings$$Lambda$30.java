package com.torrenix.panoptic.driver;

import com.squareup.okhttp.Call;

import java.util.concurrent.Future;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction pairing a Future with an OkHttp Call and forwarding both, with the Lua frame
 * and argument count, to Bindings._lambda$null$30.
 */
final class DriverRuntime$Bindings$$Lambda$30
implements DriverRuntime.Bindings.UnsafeJavaFunction {
    private final Future future;
    private final Call call;

    private DriverRuntime$Bindings$$Lambda$30(Future future, Call call) {
        this.future = future;
        this.call = call;
    }

    private static DriverRuntime.Bindings.UnsafeJavaFunction getLambda(Future future, Call call) {
        return new DriverRuntime$Bindings$$Lambda$30(future, call);
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction lambdaFactory$(Future future, Call call) {
        return new DriverRuntime$Bindings$$Lambda$30(future, call);
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        try {
            // Checked exceptions from the target leave call() through rethrow without a wrapper,
            // so the Lua caller sees the original failure.
            return DriverRuntime.Bindings._lambda$null$30(this.future, this.call, luaCallFrame, n);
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

package com.torrenix.panoptic.driver;

import com.squareup.okhttp.Call;

import java.util.concurrent.Future;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction pairing a Future with an OkHttp Call and forwarding both, with the Lua frame
 * and argument count, to Bindings.httpCancel.
 */
final class DriverRuntimeBindingsHttpCancelFunction implements DriverRuntime.Bindings.UnsafeJavaFunction {
    private final Future future;
    private final Call call;

    private DriverRuntimeBindingsHttpCancelFunction(Future future, Call call) {
        this.future = future;
        this.call = call;
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction factory(Future future, Call call) {
        return new DriverRuntimeBindingsHttpCancelFunction(future, call);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            // Checked exceptions from the target leave call() through rethrow without a wrapper,
            // so the Lua caller sees the original failure.
            return DriverRuntime.Bindings.httpCancel(this.future, this.call, callFrame, nArguments);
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

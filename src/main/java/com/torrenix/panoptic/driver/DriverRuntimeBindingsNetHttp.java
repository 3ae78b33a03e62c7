/*
 * Binds one DriverRuntime to Bindings.netHttp as an UnsafeJavaFunction, so that Kahlua code can
 * invoke it with a call frame and an argument count. The int from netHttp is returned unchanged.
 * Any throwable it raises, checked ones included, leaves call with its original type.
 */
package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.LuaCallFrame;

final class DriverRuntimeBindingsNetHttp implements UnsafeJavaFunction {
    private DriverRuntimeBindingsNetHttp(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    private static UnsafeJavaFunction create(DriverRuntime runtime) {
        return new DriverRuntimeBindingsNetHttp(runtime);
    }
    public static UnsafeJavaFunction factory(DriverRuntime runtime) {
        return DriverRuntimeBindingsNetHttp.create(runtime);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            return Bindings.netHttp(runtime, callFrame, nArguments);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Set once at construction, so every call on this instance passes the same runtime to netHttp.
     */
    private final DriverRuntime runtime;
}

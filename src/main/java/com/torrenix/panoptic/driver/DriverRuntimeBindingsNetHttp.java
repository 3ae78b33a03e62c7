package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction for HTTP requests bound to one runtime. It is not a JavaFunction itself;
 * DriverRuntimeBindingsUnsafeFunction adapts this type for Kahlua.
 */
final class DriverRuntimeBindingsNetHttp implements UnsafeJavaFunction {
    //region Constructors
    private DriverRuntimeBindingsNetHttp(DriverRuntime runtime) {
        this.runtime = runtime;
    }
    //endregion

    //region Factories
    private static UnsafeJavaFunction create(DriverRuntime runtime) {
        return new DriverRuntimeBindingsNetHttp(runtime);
    }
    public static UnsafeJavaFunction factory(DriverRuntime runtime) {
        return DriverRuntimeBindingsNetHttp.create(runtime);
    }
    //endregion

    //region UnsafeJavaFunction
    @Override
    public int call(LuaCallFrame callFrame, int i) {
        try {
            return Bindings.netHttp(runtime, callFrame, i);
        }
        catch (Throwable e) {
            // The override declares no checked exceptions, so checked failures from netHttp pass
            // through with their original type.
            throw rethrow(e);
        }
    }
    //endregion

    //region Helpers
    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    //endregion

    //region Fields
    private final DriverRuntime runtime;
    //endregion
}

/*
 * Binds Bindings.storageGet to a single runtime as a Kahlua JavaFunction. call forwards the frame
 * and the argument count and returns storageGet's int as is.
 */
package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

final class DriverRuntimeBindingsStorageGet implements JavaFunction {
    private DriverRuntimeBindingsStorageGet(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    private static JavaFunction create(DriverRuntime runtime) {
        return new DriverRuntimeBindingsStorageGet(runtime);
    }
    public static JavaFunction factory(DriverRuntime runtime) {
        return DriverRuntimeBindingsStorageGet.create(runtime);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // Unlike the UnsafeJavaFunction bindings, this has no rethrow wrapper, so only unchecked
        // failures can leave this call.
        return Bindings.storageGet(runtime, callFrame, nArguments);
    }

    private final DriverRuntime runtime;
}

/*
 * Binds Bindings.storageSet to a single runtime as a Kahlua JavaFunction. call forwards the frame
 * and the argument count and returns storageSet's int as is.
 */
package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

final class DriverRuntimeBindingsStorageSet implements JavaFunction {
    private DriverRuntimeBindingsStorageSet(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    private static JavaFunction create(DriverRuntime runtime) {
        return new DriverRuntimeBindingsStorageSet(runtime);
    }
    public static JavaFunction factory(DriverRuntime runtime) {
        return DriverRuntimeBindingsStorageSet.create(runtime);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // No catch here, so this compiles only if storageSet declares no checked exceptions;
        // unchecked ones propagate unchanged.
        return Bindings.storageSet(runtime, callFrame, nArguments);
    }

    private final DriverRuntime runtime;
}

package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function bound to one runtime; each Lua call is forwarded with its frame and argument
 * count to Bindings.storageKeys.
 */
final class DriverRuntimeBindingsStorageKeys implements JavaFunction {
    private final DriverRuntime runtime;

    private DriverRuntimeBindingsStorageKeys(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    public static JavaFunction factory(DriverRuntime runtime) {
        return new DriverRuntimeBindingsStorageKeys(runtime);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // Kahlua reads the returned int as the number of results.
        return DriverRuntime.Bindings.storageKeys(this.runtime, callFrame, nArguments);
    }
}

package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function bound to one runtime; each Lua call is forwarded with its frame and argument
 * count to Bindings.osExit.
 */
final class DriverRuntimeBindingsOsExit implements JavaFunction {
    private final DriverRuntime runtime;

    private DriverRuntimeBindingsOsExit(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    public static JavaFunction factory(DriverRuntime runtime) {
        return new DriverRuntimeBindingsOsExit(runtime);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // Kahlua reads the returned int as the number of results.
        return DriverRuntime.Bindings.osExit(this.runtime, callFrame, nArguments);
    }
}

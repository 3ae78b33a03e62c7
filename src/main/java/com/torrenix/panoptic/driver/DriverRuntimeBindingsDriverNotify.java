package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function bound to one runtime; each Lua call is forwarded with its frame and argument
 * count to Bindings.driverNotify.
 */
final class DriverRuntimeBindingsDriverNotify implements JavaFunction {
    private final DriverRuntime runtime;

    private DriverRuntimeBindingsDriverNotify(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    public static JavaFunction factory(DriverRuntime runtime) {
        return new DriverRuntimeBindingsDriverNotify(runtime);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // Kahlua reads the returned int as the number of results.
        return DriverRuntime.Bindings.driverNotify(this.runtime, callFrame, nArguments);
    }
}

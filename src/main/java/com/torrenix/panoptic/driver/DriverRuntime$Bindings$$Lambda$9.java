package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function bound to one runtime; each Lua call is forwarded with its frame and argument
 * count to Bindings._lambda$storage$26.
 */
final class DriverRuntime$Bindings$$Lambda$9
implements JavaFunction {
    private final DriverRuntime runtime;

    private DriverRuntime$Bindings$$Lambda$9(DriverRuntime driverRuntime) {
        this.runtime = driverRuntime;
    }

    private static JavaFunction getLambda(DriverRuntime driverRuntime) {
        return new DriverRuntime$Bindings$$Lambda$9(driverRuntime);
    }

    public static JavaFunction lambdaFactory$(DriverRuntime driverRuntime) {
        return new DriverRuntime$Bindings$$Lambda$9(driverRuntime);
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        // Kahlua reads the returned int as the number of results.
        return DriverRuntime.Bindings._lambda$storage$26(this.runtime, luaCallFrame, n);
    }
}

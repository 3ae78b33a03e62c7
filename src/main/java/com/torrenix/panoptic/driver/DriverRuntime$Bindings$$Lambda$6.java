package com.torrenix.panoptic.driver;

import java.util.concurrent.ScheduledExecutorService;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function capturing the runtime and a scheduler; each Lua call forwards both, with frame
 * and argument count, to Bindings._lambda$timer$23.
 */
final class DriverRuntime$Bindings$$Lambda$6
implements JavaFunction {
    private final DriverRuntime runtime;
    /**
     * The executor is the one passed in, not a new one, so work from every call of this function
     * goes to that same service.
     */
    private final ScheduledExecutorService service;

    private DriverRuntime$Bindings$$Lambda$6(DriverRuntime driverRuntime, ScheduledExecutorService scheduledExecutorService) {
        this.runtime = driverRuntime;
        this.service = scheduledExecutorService;
    }

    private static JavaFunction getLambda(DriverRuntime driverRuntime, ScheduledExecutorService scheduledExecutorService) {
        return new DriverRuntime$Bindings$$Lambda$6(driverRuntime, scheduledExecutorService);
    }

    public static JavaFunction lambdaFactory$(DriverRuntime driverRuntime, ScheduledExecutorService scheduledExecutorService) {
        return new DriverRuntime$Bindings$$Lambda$6(driverRuntime, scheduledExecutorService);
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        // Kahlua reads the returned int as the number of results.
        return DriverRuntime.Bindings._lambda$timer$23(this.runtime, this.service, luaCallFrame, n);
    }
}

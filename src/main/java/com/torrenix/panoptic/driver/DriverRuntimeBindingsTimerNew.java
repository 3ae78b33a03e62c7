package com.torrenix.panoptic.driver;

import java.util.concurrent.ScheduledExecutorService;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function capturing the runtime and a scheduler; each Lua call forwards both, with frame
 * and argument count, to Bindings.timerNew.
 */
final class DriverRuntimeBindingsTimerNew implements JavaFunction {
    private final DriverRuntime runtime;
    /**
     * The executor is the one passed in, not a new one, so work from every call of this function
     * goes to that same service.
     */
    private final ScheduledExecutorService executor;

    private DriverRuntimeBindingsTimerNew(DriverRuntime runtime, ScheduledExecutorService executor) {
        this.runtime = runtime;
        this.executor = executor;
    }

    public static JavaFunction factory(DriverRuntime runtime, ScheduledExecutorService executor) {
        return new DriverRuntimeBindingsTimerNew(runtime, executor);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // Kahlua reads the returned int as the number of results.
        return DriverRuntime.Bindings.timerNew(this.runtime, this.executor, callFrame, nArguments);
    }
}

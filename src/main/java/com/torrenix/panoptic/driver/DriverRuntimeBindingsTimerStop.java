package com.torrenix.panoptic.driver;

import java.util.concurrent.ScheduledFuture;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function bound to one ScheduledFuture; a Lua call forwards it with the frame and argument
 * count to Bindings.timerStop. Each instance refers to exactly one scheduled task.
 */
final class DriverRuntimeBindingsTimerStop implements JavaFunction {
    private final ScheduledFuture future;

    private DriverRuntimeBindingsTimerStop(ScheduledFuture future) {
        this.future = future;
    }

    public static JavaFunction factory(ScheduledFuture future) {
        return new DriverRuntimeBindingsTimerStop(future);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        return DriverRuntime.Bindings.timerStop(this.future, callFrame, nArguments);
    }
}

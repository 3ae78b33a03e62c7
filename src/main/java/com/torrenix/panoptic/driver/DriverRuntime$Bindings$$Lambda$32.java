package com.torrenix.panoptic.driver;

import java.util.concurrent.ScheduledFuture;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Kahlua function bound to one ScheduledFuture; a Lua call forwards it with the frame and argument
 * count to Bindings._lambda$null$22. Each instance refers to exactly one scheduled task.
 */
final class DriverRuntime$Bindings$$Lambda$32
implements JavaFunction {
    private final ScheduledFuture future;

    private DriverRuntime$Bindings$$Lambda$32(ScheduledFuture scheduledFuture) {
        this.future = scheduledFuture;
    }

    private static JavaFunction getLambda(ScheduledFuture scheduledFuture) {
        return new DriverRuntime$Bindings$$Lambda$32(scheduledFuture);
    }

    public static JavaFunction lambdaFactory$(ScheduledFuture scheduledFuture) {
        return new DriverRuntime$Bindings$$Lambda$32(scheduledFuture);
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        return DriverRuntime.Bindings._lambda$null$22(this.future, luaCallFrame, n);
    }
}

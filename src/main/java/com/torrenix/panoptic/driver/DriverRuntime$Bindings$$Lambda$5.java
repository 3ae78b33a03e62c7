package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction bound to one runtime; Lua calls go to Bindings._lambda$driver$20 with their
 * frame and argument count.
 */
final class DriverRuntime$Bindings$$Lambda$5
implements DriverRuntime.Bindings.UnsafeJavaFunction {
    private final DriverRuntime runtime;

    private DriverRuntime$Bindings$$Lambda$5(DriverRuntime driverRuntime) {
        this.runtime = driverRuntime;
    }

    private static DriverRuntime.Bindings.UnsafeJavaFunction getLambda(DriverRuntime driverRuntime) {
        return new DriverRuntime$Bindings$$Lambda$5(driverRuntime);
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction lambdaFactory$(DriverRuntime driverRuntime) {
        return new DriverRuntime$Bindings$$Lambda$5(driverRuntime);
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        try {
            // The target may throw checked exceptions; rethrow passes them on unchanged, neither
            // lost nor wrapped, to whoever invoked this function.
            return DriverRuntime.Bindings._lambda$driver$20(this.runtime, luaCallFrame, n);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

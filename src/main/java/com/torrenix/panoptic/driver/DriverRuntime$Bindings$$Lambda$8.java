package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction with no captured state, forwarding each Lua call to
 * Bindings._lambda$osext$25.
 */
final class DriverRuntime$Bindings$$Lambda$8
implements DriverRuntime.Bindings.UnsafeJavaFunction {
    /**
     * Nothing is captured, so one shared instance is made once and every lambdaFactory$ call
     * returns it.
     */
    private static final DriverRuntime$Bindings$$Lambda$8 instance = new DriverRuntime$Bindings$$Lambda$8();

    private DriverRuntime$Bindings$$Lambda$8() {
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public int call(LuaCallFrame luaCallFrame, int n) {
        try {
            // Checked exceptions from the target pass through rethrow unwrapped.
            return DriverRuntime.Bindings._lambda$osext$25(luaCallFrame, n);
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

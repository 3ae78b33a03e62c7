package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction with no captured state, forwarding each Lua call to
 * Bindings.osSleep.
 */
final class DriverRuntimeBindingsOsSleep implements DriverRuntime.Bindings.UnsafeJavaFunction {
    /**
     * Nothing is captured, so one shared instance is made once and every factory call
     * returns it.
     */
    private static final DriverRuntimeBindingsOsSleep instance = new DriverRuntimeBindingsOsSleep();

    private DriverRuntimeBindingsOsSleep() {
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction factory() {
        return instance;
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            // Checked exceptions from the target pass through rethrow unwrapped.
            return DriverRuntime.Bindings.osSleep(callFrame, nArguments);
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

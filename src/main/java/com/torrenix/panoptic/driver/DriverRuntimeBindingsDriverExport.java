package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * UnsafeJavaFunction bound to one runtime; Lua calls go to Bindings.driverExport with their
 * frame and argument count.
 */
final class DriverRuntimeBindingsDriverExport implements DriverRuntime.Bindings.UnsafeJavaFunction {
    private final DriverRuntime runtime;

    private DriverRuntimeBindingsDriverExport(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    public static DriverRuntime.Bindings.UnsafeJavaFunction factory(DriverRuntime runtime) {
        return new DriverRuntimeBindingsDriverExport(runtime);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            // The target may throw checked exceptions; rethrow passes them on unchanged, neither
            // lost nor wrapped, to whoever invoked this function.
            return DriverRuntime.Bindings.driverExport(this.runtime, callFrame, nArguments);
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

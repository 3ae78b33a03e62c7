/*
 * Turns an UnsafeJavaFunction into a JavaFunction that Kahlua can register. Each call is routed
 * through Bindings.unsafe together with the wrapped function.
 */
package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

final class DriverRuntimeBindingsUnsafeFunction implements JavaFunction {
    private DriverRuntimeBindingsUnsafeFunction(UnsafeJavaFunction function) {
        this.function = function;
    }

    private static JavaFunction create(UnsafeJavaFunction function) {
        return new DriverRuntimeBindingsUnsafeFunction(function);
    }
    public static JavaFunction factory(UnsafeJavaFunction function) {
        return DriverRuntimeBindingsUnsafeFunction.create(function);
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        // The wrapped function is not called directly here; whether and how it runs is left to
        // Bindings.unsafe, which also supplies the returned int.
        return Bindings.unsafe(function, callFrame, nArguments);
    }

    private final UnsafeJavaFunction function;
}

/*
 * Exposes Bindings.require to Kahlua as a plain JavaFunction bound to one runtime and one modules
 * table. Each call passes both, with the frame and the argument count, and returns require's int
 * unchanged.
 */
package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;

final class DriverRuntimeBindingsRequireFunction implements JavaFunction {
    private DriverRuntimeBindingsRequireFunction(DriverRuntime runtime, KahluaTable modules) {
        this.runtime = runtime;
        this.modules = modules;
    }

    private static JavaFunction create(DriverRuntime runtime, KahluaTable modules) {
        return new DriverRuntimeBindingsRequireFunction(runtime, modules);
    }
    public static JavaFunction factory(DriverRuntime runtime, KahluaTable modules) {
        return DriverRuntimeBindingsRequireFunction.create(runtime, modules);
    }

    @Override
    public int call(LuaCallFrame callFrame, final int nArguments) {
        // With no catch and no throws clause, this compiles only if require declares no checked
        // exceptions; unchecked ones pass straight through.
        return Bindings.require(runtime, modules, callFrame, nArguments);
    }

    private final DriverRuntime runtime;
    /**
     * Held by reference, so entries added to this table later are seen by later calls.
     */
    private final KahluaTable modules;
}

package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Lua-callable storage write bound to one runtime. Argument handling and the result count come
 * from Bindings.storageSet.
 */
final class DriverRuntimeBindingsStorageSet implements JavaFunction {
    //region Constructors
    private DriverRuntimeBindingsStorageSet(DriverRuntime runtime) {
        this.runtime = runtime;
    }
    //endregion

    //region Factories
    private static JavaFunction create(DriverRuntime runtime) {
        return new DriverRuntimeBindingsStorageSet(runtime);
    }
    public static JavaFunction factory(DriverRuntime runtime) {
        return DriverRuntimeBindingsStorageSet.create(runtime);
    }
    //endregion

    //region JavaFunction
    @Override
    public int call(LuaCallFrame callFrame, int i) {
        // i is the argument count Kahlua supplies and is forwarded unchanged.
        return Bindings.storageSet(runtime, callFrame, i);
    }
    //endregion

    //region Fields
    private final DriverRuntime runtime;
    //endregion
}

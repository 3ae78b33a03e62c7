package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Lua-callable storage read bound to one runtime. Argument handling and the result count come from
 * Bindings.storageGet.
 */
final class DriverRuntimeBindingsStorageGet implements JavaFunction {
    //region Constructors
    private DriverRuntimeBindingsStorageGet(DriverRuntime runtime) {
        this.runtime = runtime;
    }
    //endregion

    //region Factories
    private static JavaFunction create(DriverRuntime runtime) {
        return new DriverRuntimeBindingsStorageGet(runtime);
    }
    public static JavaFunction factory(DriverRuntime runtime) {
        return DriverRuntimeBindingsStorageGet.create(runtime);
    }
    //endregion

    //region JavaFunction
    @Override
    public int call(LuaCallFrame callFrame, int i) {
        // i is the argument count Kahlua supplies and is forwarded unchanged.
        return Bindings.storageGet(runtime, callFrame, i);
    }
    //endregion

    //region Fields
    private final DriverRuntime runtime;
    //endregion
}

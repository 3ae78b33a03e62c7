package com.torrenix.panoptic.driver;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;
import com.torrenix.panoptic.driver.DriverRuntime.Bindings.UnsafeJavaFunction;

import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Stateless, so one shared instance serves every caller. The frame and argument count carry all
 * input to Bindings.udpLeave.
 */
final class DriverRuntimeBindingsUdpLeaveFunction implements UnsafeJavaFunction {
    private DriverRuntimeBindingsUdpLeaveFunction() {
    }

    public static UnsafeJavaFunction factory() {
        // Every call returns the same object, so results compare equal by identity.
        return DriverRuntimeBindingsUdpLeaveFunction.instance;
    }

    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
        try {
            return Bindings.udpLeave(callFrame, nArguments);
        }
        catch (Throwable e) {
            // Failures from udpLeave propagate unwrapped, checked ones included.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final DriverRuntimeBindingsUdpLeaveFunction instance = new DriverRuntimeBindingsUdpLeaveFunction();
}

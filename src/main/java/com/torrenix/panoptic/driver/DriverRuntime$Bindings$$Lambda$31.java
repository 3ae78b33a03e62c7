package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.KahluaThread;

/**
 * Runnable that hands a Kahlua thread and two untyped values to Bindings._lambda$null$21.
 */
final class DriverRuntime$Bindings$$Lambda$31
implements Runnable {
    private final KahluaThread thread;
    /**
     * first and second are passed in capture order and may be any value, including null; nothing
     * here checks them.
     */
    private final Object first;
    private final Object second;

    private DriverRuntime$Bindings$$Lambda$31(KahluaThread kahluaThread, Object object, Object object2) {
        this.thread = kahluaThread;
        this.first = object;
        this.second = object2;
    }

    private static Runnable getLambda(KahluaThread kahluaThread, Object object, Object object2) {
        return new DriverRuntime$Bindings$$Lambda$31(kahluaThread, object, object2);
    }

    public static Runnable lambdaFactory$(KahluaThread kahluaThread, Object object, Object object2) {
        return new DriverRuntime$Bindings$$Lambda$31(kahluaThread, object, object2);
    }

    @Override
    public void run() {
        DriverRuntime.Bindings._lambda$null$21(this.thread, this.first, this.second);
    }
}

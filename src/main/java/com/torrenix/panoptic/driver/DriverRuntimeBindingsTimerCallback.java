package com.torrenix.panoptic.driver;

import se.krka.kahlua.vm.KahluaThread;

/**
 * Runnable that hands a Kahlua thread, a timer callback and its self value to Bindings.timerCallback.
 */
final class DriverRuntimeBindingsTimerCallback implements Runnable {
    private final KahluaThread thread;
    /**
     * callback and self may be any value, including null; nothing here checks them.
     */
    private final Object callback;
    private final Object self;

    private DriverRuntimeBindingsTimerCallback(KahluaThread thread, Object callback, Object self) {
        this.thread = thread;
        this.callback = callback;
        this.self = self;
    }

    public static Runnable factory(KahluaThread thread, Object callback, Object self) {
        return new DriverRuntimeBindingsTimerCallback(thread, callback, self);
    }

    @Override
    public void run() {
        DriverRuntime.Bindings.timerCallback(this.thread, this.callback, this.self);
    }
}

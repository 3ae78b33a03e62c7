package com.torrenix.panoptic.driver;

/**
 * Runnable that defers runtime.initState() until a thread or executor runs it. Building the task
 * does no work.
 */
final class DriverRuntimeInitTask implements Runnable {
    private DriverRuntimeInitTask(DriverRuntime runtime) {
        this.runtime = runtime;
    }

    private static Runnable create(DriverRuntime runtime) {
        return new DriverRuntimeInitTask(runtime);
    }
    public static Runnable factory(DriverRuntime runtime) {
        return DriverRuntimeInitTask.create(runtime);
    }

    @Override
    public void run() {
        runtime.initState();
    }

    private final DriverRuntime runtime;
}

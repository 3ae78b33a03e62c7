package com.torrenix.panoptic.driver;

/**
 * Runnable that defers runtime.initState() until a thread or executor runs it. Building the task
 * does no work.
 */
final class DriverRuntimeInitTask implements Runnable {
    //region Constructors
    private DriverRuntimeInitTask(DriverRuntime runtime) {
        this.runtime = runtime;
    }
    //endregion

    //region Factories
    private static Runnable create(DriverRuntime runtime) {
        return new DriverRuntimeInitTask(runtime);
    }
    public static Runnable factory(DriverRuntime runtime) {
        return DriverRuntimeInitTask.create(runtime);
    }
    //endregion

    //region Runnable
    @Override
    public void run() {
        runtime.initState();
    }
    //endregion

    //region Fields
    private final DriverRuntime runtime;
    //endregion
}

package com.torrenix.panoptic.driver;

/**
 * Captures one method call so that it runs later, through runtime.callMethodNow, on whichever
 * thread calls run().
 */
final class DriverRuntimeCallMethodTask implements Runnable {
    //region Constructors
    private DriverRuntimeCallMethodTask(DriverRuntime runtime, Object target, String name, Object[] parameters) {
        this.runtime = runtime;
        this.target = target;
        this.name = name;
        // The array is kept by reference, not copied. Edits made to it before run() are seen by
        // callMethodNow.
        this.parameters = parameters;
    }
    //endregion

    //region Factories
    private static Runnable create(DriverRuntime runtime, Object target, String name, Object[] parameters) {
        return new DriverRuntimeCallMethodTask(runtime, target, name, parameters);
    }
    public static Runnable factory(DriverRuntime runtime, Object target, String name, Object[] parameters) {
        return DriverRuntimeCallMethodTask.create(runtime, target, name, parameters);
    }
    //endregion

    //region Runnable
    @Override
    public void run() {
        runtime.callMethodNow(target, name, parameters);
    }
    //endregion

    //region Fields
    private final DriverRuntime runtime;
    private final Object target;
    private final String name;
    private final Object[] parameters;
    //endregion
}

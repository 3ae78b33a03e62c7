package com.torrenix.panoptic.driver;

/**
 * Captures one method call so that it runs later, through runtime.callMethodNow, on whichever
 * thread calls run().
 */
final class DriverRuntimeCallMethodTask implements Runnable {
    //region Constructors
    private DriverRuntimeCallMethodTask(DriverRuntime runtime, Object callerI, String name, Object[] parameters) {
        this.runtime = runtime;
        // callerI is stored as targetI and later passed as the call target.
        this.targetI = callerI;
        this.name = name;
        // The array is kept by reference, not copied. Edits made to it before run() are seen by
        // callMethodNow.
        this.parameters = parameters;
    }
    //endregion

    //region Factories
    private static Runnable create(DriverRuntime runtime, Object callerI, String name, Object[] parameters) {
        return new DriverRuntimeCallMethodTask(runtime, callerI, name, parameters);
    }
    public static Runnable factory(DriverRuntime runtime, Object callerI, String name, Object[] parameters) {
        return DriverRuntimeCallMethodTask.create(runtime, callerI, name, parameters);
    }
    //endregion

    //region Runnable
    @Override
    public void run() {
        runtime.callMethodNow(targetI, name, parameters);
    }
    //endregion

    //region Fields
    private final DriverRuntime runtime;
    private final Object targetI;
    private final String name;
    private final Object[] parameters;
    //endregion
}

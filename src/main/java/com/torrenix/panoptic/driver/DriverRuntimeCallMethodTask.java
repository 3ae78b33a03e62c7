/*
 * Captures a target, a method name and an argument array, so that runtime.callMethodNow can run
 * later on whatever thread executes this Runnable. Construction does no work. run makes one
 * callMethodNow call with the stored values and returns nothing.
 */
package com.torrenix.panoptic.driver;

final class DriverRuntimeCallMethodTask implements Runnable {
    private DriverRuntimeCallMethodTask(DriverRuntime runtime, Object target, String name, Object[] parameters) {
        this.runtime = runtime;
        this.target = target;
        this.name = name;
        this.parameters = parameters;
    }

    private static Runnable create(DriverRuntime runtime, Object target, String name, Object[] parameters) {
        return new DriverRuntimeCallMethodTask(runtime, target, name, parameters);
    }
    public static Runnable factory(DriverRuntime runtime, Object target, String name, Object[] parameters) {
        return DriverRuntimeCallMethodTask.create(runtime, target, name, parameters);
    }

    @Override
    public void run() {
        runtime.callMethodNow(target, name, parameters);
    }

    private final DriverRuntime runtime;
    private final Object target;
    private final String name;
    /**
     * The array is held by reference, so edits made to it before run executes are seen by the
     * call.
     */
    private final Object[] parameters;
}

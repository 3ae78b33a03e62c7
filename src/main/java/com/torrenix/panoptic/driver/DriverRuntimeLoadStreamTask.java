/*
 * Defers runtime.loadStreamNow for a given stream and name until a thread or executor runs this
 * Runnable. Building the task reads nothing from the stream.
 */
package com.torrenix.panoptic.driver;

import java.io.InputStream;

final class DriverRuntimeLoadStreamTask implements Runnable {
    private DriverRuntimeLoadStreamTask(DriverRuntime runtime, InputStream stream, String name) {
        this.runtime = runtime;
        // The stream is neither opened nor closed here; it is passed as is to loadStreamNow when
        // run executes.
        this.stream = stream;
        this.name = name;
    }

    private static Runnable create(DriverRuntime runtime, InputStream stream, String name) {
        return new DriverRuntimeLoadStreamTask(runtime, stream, name);
    }
    public static Runnable factory(DriverRuntime runtime, InputStream stream, String name) {
        return DriverRuntimeLoadStreamTask.create(runtime, stream, name);
    }

    @Override
    public void run() {
        runtime.loadStreamNow(stream, name);
    }

    private final DriverRuntime runtime;
    private final InputStream stream;
    private final String name;
}

package com.torrenix.panoptic.driver;

import java.net.MulticastSocket;
import java.util.concurrent.Callable;

import com.torrenix.panoptic.driver.DriverRuntime.Bindings;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Runs Bindings.udpConnectTask with every connection setting fixed at construction, so the whole
 * connect step can be handed to an executor as one Callable.
 */
final class DriverRuntimeBindingsUdpConnectTask implements Callable {
    //region Constructors
    private DriverRuntimeBindingsUdpConnectTask(String host, Double port, MulticastSocket socket, String timeoutEvent, Double timeoutTime, String dataReceivedEvent, boolean singleProtocol, boolean connectionFailedImmediately, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        this.host = host;
        // port and timeoutTime stay boxed Doubles and are passed on unconverted. No null, range or
        // whole-number check happens here.
        this.port = port;
        this.socket = socket;
        this.timeoutEvent = timeoutEvent;
        this.timeoutTime = timeoutTime;
        this.dataReceivedEvent = dataReceivedEvent;
        // Both flags are fixed when the task is built. Different settings need a new task.
        this.singleProtocol = singleProtocol;
        this.connectionFailedImmediately = connectionFailedImmediately;
        this.runtime = runtime;
        // globalFunctions and globalState are shared table references, not copies, so the task
        // sees any changes made to them before it runs.
        this.globalFunctions = globalFunctions;
        this.globalState = globalState;
    }
    //endregion

    //region Factories
    private static Callable create(String host, Double port, MulticastSocket socket, String timeoutEvent, Double timeoutTime, String dataReceivedEvent, boolean singleProtocol, boolean connectionFailedImmediately, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return new DriverRuntimeBindingsUdpConnectTask(host, port, socket, timeoutEvent, timeoutTime, dataReceivedEvent, singleProtocol, connectionFailedImmediately, runtime, globalFunctions, globalState);
    }
    public static Callable factory(String host, Double port, MulticastSocket socket, String timeoutEvent, Double timeoutTime, String dataReceivedEvent, boolean singleProtocol, boolean connectionFailedImmediately, DriverRuntime runtime, KahluaTable globalFunctions, KahluaTable globalState) {
        return DriverRuntimeBindingsUdpConnectTask.create(host, port, socket, timeoutEvent, timeoutTime, dataReceivedEvent, singleProtocol, connectionFailedImmediately, runtime, globalFunctions, globalState);
    }
    //endregion

    //region Callable
    @Override
    public Object call() {
        try {
            return Bindings.udpConnectTask(host, port, socket, timeoutEvent, timeoutTime, dataReceivedEvent, singleProtocol, connectionFailedImmediately, runtime, globalFunctions, globalState);
        }
        catch (Throwable e) {
            // Checked exceptions from udpConnectTask leave call() unwrapped. Under an executor
            // they become the cause of the ExecutionException.
            throw rethrow(e);
        }
    }
    //endregion

    //region Helpers
    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    //endregion

    //region Fields
    private final String host;
    private final Double port;
    private final MulticastSocket socket;
    private final String timeoutEvent;
    private final Double timeoutTime;
    private final String dataReceivedEvent;
    private final boolean singleProtocol;
    private final boolean connectionFailedImmediately;
    private final DriverRuntime runtime;
    private final KahluaTable globalFunctions;
    private final KahluaTable globalState;
    //endregion
}

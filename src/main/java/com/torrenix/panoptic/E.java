/*
 * Groups the event types sent over the greenrobot EventBus as nested static classes of E. Each
 * class only holds public fields that its constructor sets. A subscriber receives an event through
 * an onEvent method whose parameter type is that class, so the class type alone decides who gets
 * it, and the empty classes carry nothing more. DriverRegistryService subscribes to PackageUpdate,
 * PackageRemove and LogoutRequested. It posts DriverAdd, DriverInit and DriversUpdated as it
 * registers and starts drivers.
 */
package com.torrenix.panoptic;

import com.torrenix.panoptic.api.Device;
import com.torrenix.panoptic.content.PanelConfig;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.iab.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class E {
    private static final String tag = "E";

    public static class ApiServiceReady {
    }

    public static class SignInCompleted {
        public String session;
        /**
         * Like the other result events in E, this pairs a payload with an Exception slot; these
         * classes store both as given and check neither, so the meaning of each combination is
         * agreed between sender and subscriber.
         */
        public Exception exception;

        public SignInCompleted(String session, Exception exception) {
            this.session = session;
            this.exception = exception;
        }
    }

    public static class AddDeviceCompleted {
        public Device device;
        public Exception exception;
        public boolean exceeded;
        public boolean added;

        /**
         * The arguments come in a different order from the field declarations, and the two
         * booleans sit side by side, so swapping exceeded and added at a call site compiles
         * without complaint.
         */
        public AddDeviceCompleted(boolean exceeded, boolean added, Device device, Exception exception) {
            this.exceeded = exceeded;
            this.added = added;
            this.device = device;
            this.exception = exception;
        }
    }

    public static class RemoveDeviceCompleted {
        public boolean removed;
        public Exception exception;

        public RemoveDeviceCompleted(boolean removed, Exception exception) {
            this.removed = removed;
            this.exception = exception;
        }
    }

    public static class GetDevicesCompleted {
        public ArrayList<Device> devices;
        public Exception exception;

        public GetDevicesCompleted(ArrayList<Device> devices, Exception exception) {
            this.devices = devices;
            this.exception = exception;
        }
    }

    public static class DevicesExceeded {
        public String session;
        public String login;
        public ArrayList<Device> devices;
        public Device device;

        /**
         * This takes login before session, although session is declared first; both are Strings,
         * so a swapped pair at a call site compiles and goes unnoticed.
         */
        public DevicesExceeded(String login, String session, Device device, ArrayList<Device> devices) {
            this.login = login;
            this.session = session;
            this.devices = devices;
            this.device = device;
        }
    }

    // Content provisioning events
    public static class PurchaseRemovalCompleted {
        public String id;

        public PurchaseRemovalCompleted( String id ) {
            this.id = id;
        }
    }

    public static class PurchaseRemovalFailed {
        public String id;
        public Exception exception;

        public PurchaseRemovalFailed( String id, Exception exception ) {
            this.id = id;
            this.exception = exception;
        }
    }

    public static class PostPurchaseCompleted {
        public String sku;

        public PostPurchaseCompleted( String sku ) {
            this.sku = sku;
        }
    }

    public static class PostPurchaseFailed {
        public String sku;
        public String msg;

        public PostPurchaseFailed( String sku, String msg ) {
            this.sku = sku;
            this.msg = msg;
        }
    }

    public static class PackageCopyAdded {
        public String sku;
        public String msg;

        public PackageCopyAdded( String sku, String msg ) {
            this.sku = sku;
            this.msg = msg;
        }
    }

    /**
     * DriverRegistryService handles this by raising its logout flag at once, so queued add and
     * remove tasks stop at their next check. Then, on its handler thread, it stops every driver,
     * wipes all stored driver arguments and empties the registry.
     */
    public static class LogoutRequested {
    }

    public static class PanelDownloaded {
        public JSONObject panel;
        public Exception exception;
        public PanelDownloaded( JSONObject panel, Exception exception ) {
            this.panel = panel;
            this.exception = exception;
        }
    }

    public static class DownloadCompleted {
        public int downloadId;
        public String sku;
        public File file;
        public Exception exception;

        public DownloadCompleted( int downloadId, String sku, File file, Exception exception ) {
            this.downloadId = downloadId;
            this.sku = sku;
            this.file = file;
            this.exception = exception;
        }
    }

    public static class SyncCompleted {
        public Exception exception;

        public SyncCompleted( Exception exception ) {
            this.exception = exception;
        }
    }

    public static class PurchaseMade {
        public String sku;
        public boolean paid;

        public PurchaseMade( String sku, boolean paid ) {
            this.sku = sku;
            this.paid = paid;
        }
    }

    public static class PurchaseRemoved {
        public String driverId;

        /**
         * The constructor's id parameter is stored in driverId, so subscribers must read driverId
         * rather than an id field.
         */
        public PurchaseRemoved( String id ) {
            driverId = id;
        }
    }

    public static class InventoryRegistered {
    }

    /**
     * DriverRegistryService builds a fresh runtime for pkg and exits and replaces any driver with
     * the same package id. It starts the new one only when saved arguments exist and their count
     * matches the new argument list. On a count mismatch it returns after DriverAdd, so neither
     * DriverInit nor DriversUpdated is posted.
     */
    public static class PackageUpdate {
        public com.torrenix.panoptic.content.Package pkg;

        public PackageUpdate( com.torrenix.panoptic.content.Package pkg ) {
            this.pkg = pkg;
        }
    }

    public static class PanelUpdate {
        public String id;

        public PanelUpdate( String id ) {
            this.id = id;
        }
    }

    public static class ModifiedPanelSyncStarted {
        public String id;

        public ModifiedPanelSyncStarted( String id ) {
            this.id = id;
        }
    }

    public static class ModifiedPanelSyncCompleted {
        public String id;

        public ModifiedPanelSyncCompleted( String id ) {
            this.id = id;
        }
    }

    /**
     * DriverRegistryService exits each listed driver it holds and then deletes their stored
     * arguments, returning without applying those deletions if a logout is raised midway. The list
     * is kept by reference and iterated later on the service's handler thread, so changing it
     * after posting changes what gets removed.
     */
    public static class PackageRemove {
        public List<String> ids;

        public PackageRemove( final List<String> packageIds ) { ids = packageIds; }
    }

    /**
     * Posted when initDrivers, addDriver, removeDrivers and setDriverArgs finish, but not by
     * clearDrivers.
     */
    public static class DriversUpdated {
    }

    // UI events
    public static class DriverInit {
        public String id;
        public DriverInit( String id ) { this.id = id; }
    }

    public static class DriverAdd {
        /**
         * DriverRegistryService posts this as soon as a runtime is put into its registry, before
         * any initialisation. A driver with no saved arguments therefore gets DriverAdd but no
         * DriverInit.
         */
        public String id;
        public DriverAdd( String id ) { this.id = id; }
    }

    public static class DriverContextMenu {
        public String id;
        public DriverContextMenu( String id ) { this.id = id; }
    }

    public static class DriverRemovalRequested {
        public String id;
        public DriverRemovalRequested( String id ) { this.id = id; }
    }

    public static class OpenModelList {
        public String driverId;
        public OpenModelList( String driverId ) {
            this.driverId = driverId;
        }
    }

    public static class PanelDimensions {
        public int width;
        public int height;

        public PanelDimensions( int width, int height ) {
            this.width = width;
            this.height = height;
        }
    }

    public static class PanelModified {
        public String panelId;
        public PanelConfig panel;
        public boolean localOnly;

        public PanelModified( String panelId, PanelConfig panel, boolean localOnly ) {
            this.panelId = panelId;
            this.panel = panel;
            this.localOnly = localOnly;
        }
    }

    public static class PanelsReordered {
    }

    public static class WidgetModified {
        /**
         * These are the only final fields in E; in every other event a subscriber can overwrite a
         * field, and since EventBus hands the same object to each subscriber, later subscribers
         * would see that change.
         */
        public final String panelId;
        public final String widgetId;
        public final WidgetConfig widget;

        public WidgetModified(String panelId, String widgetId, WidgetConfig widget) {
            this.panelId = panelId;
            this.widgetId = widgetId;
            this.widget = widget;
        }
    }

    public static class WidgetRemoved {
        public boolean multiple;

        public WidgetRemoved( boolean multiple ) {
            this.multiple = multiple;
        }
    }

    public static class WidgetTextSet {
        public String modelName;

        public WidgetTextSet( String name ) {
            this.modelName = name;
        }
    }

    public static class OpenWidgetEditor {
        public String panelId;
        public String widgetId;

        public OpenWidgetEditor( String panel, String widget ) {
            this.panelId = panel;
            this.widgetId = widget;
        }
    }

    public static class OpenModelEditor {
    }

    public static class OpenIconEditor {
    }

    public static class OpenColorEditor {
    }

    public static class OpenEditMode {
    }

    public static class CloseDrawer {
    }

    public static class IconLoaded {
    }

    public static class FileDeleted {
        public String path;

        public FileDeleted( String path ) { this.path = path; }
    }

    public static class FileCreated {
        public String path;

        public FileCreated( String path ) { this.path = path; }
    }

    public static class FileMoved {
        public String path;

        public FileMoved( String path ) { this.path = path; }
    }
    public static class DirectoryDeleted {
        public String path;

        public DirectoryDeleted( String path ) { this.path = path; }
    }

    public static class ProductsUpdated {
        public Product[] products;
        public Exception exception;

        /**
         * The array is kept by reference, so a subscriber sees any change the sender makes to it
         * after posting.
         */
        public ProductsUpdated( Product[] products, Exception exception ) {
            this.products = products;
            this.exception = exception;
        }
    }
}

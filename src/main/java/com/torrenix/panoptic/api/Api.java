/*
 * Holds the service base URLs, the provider name, and the callback interfaces through which API
 * calls report their outcomes. Most onResult methods take an Exception next to their result, and
 * many interfaces add separate hooks such as unauthorized, not-modified, modified, exceeded or
 * cancelled. Callers can therefore branch on those outcomes without inspecting the exception.
 */
package com.torrenix.panoptic.api;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class Api {

  public static final String BASE_URL = "http://api-host.example";
  /**
   * BASE_URL with "/api" appended.
   */
  public static final String BASE_API_URL = BASE_URL + "/api";
  public static final String GOOGLE_PROVIDER = "google";

  private static final String tag = Api.class.getSimpleName();

  public interface LongPollingCallback {
    void onResult(String session, Exception e);

    void onUnauthorized();
  }

  /**
   * DownloadManager forwards onResult as a DownloadCompleted event. It only logs onCancelled and
   * posts no event, so its package queue does not advance.
   */
  public interface DownloadCallback {
    void onResult(String sku, File f, Exception e);

    void onCancelled();
  }

  public interface RemovePurchaseCallback {
    void onResult(String id, int revision, Exception e);

    void onUnauthorized();
  }

  public interface AddPurchaseCallback {
    void onResult(String id, boolean valid, int revision, Exception e);

    /**
     * Unlike the other unauthorized hooks, this one carries the purchase id and its validity flag.
     */
    void onUnauthorized(String id, boolean valid);
  }

  public interface GetInventoryCallback {
    void onResult(JSONObject inventory, Exception e);

    void onUnauthorized();
  }

  public interface RemovePanelCallback {
    void onResult(String id, boolean active, Exception e);

    void onUnauthorized();
  }

  public interface UpdatePanelCallback {
    void onResult(String panelId, int revision, Exception e);

    void onUnauthorized();

    void onModified(String panelId);
  }

  public interface AddPanelCallback {
    void onResult(String id, int revision, Exception e);

    void onUnauthorized();
  }

  /**
   * In DownloadManager, onNonModified posts a PanelDownloaded event with a null panel and a null
   * exception. onUnauthorized clears the panel queue and requests a new token.
   */
  public interface GetPanelCallback {
    void onResult(JSONObject response, Exception e);

    void onUnauthorized();

    void onNonModified();
  }

  public interface GetPanelsCallback {
    void onResult(JSONObject panels, Exception e);

    void onUnauthorized();
  }

  public interface RemoveDeviceCallback {
    void onResult(boolean status, Exception e);
  }

  public interface UpdateDeviceCallback {
    void onResult(Exception e);

    void onUnauthorized();
  }

  public interface AddDeviceCallback {
    void onResult(boolean success, Exception e);

    void onExceeded();
  }

  public interface GetDevicesCallback {
    void onResult(ArrayList<Device> devices, Exception e);
  }

  public interface LogOutCallback {
    void onResult(boolean status, Exception e);
  }

  public interface AuthCallback {
    void onResult(String token, Exception e);

    void onUnauthorized();
  }
}

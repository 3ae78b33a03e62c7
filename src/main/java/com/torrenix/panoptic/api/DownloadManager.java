/*
 * A process-wide singleton that runs two separate sequential queues, one for panel configs and one
 * for packages. Adding to an empty queue starts its head download. Each download's callback posts
 * an event through EventBus, and the matching handler removes the head and starts the next, so
 * only the head of each queue is requested at a time. Each package batch shares one random
 * notification id. stopDownload clears both queues, cancels notifications and cancels the
 * service's current download.
 */
package com.torrenix.panoptic.api;

import android.content.Context;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.content.NotificationUtils;
import com.torrenix.panoptic.content.PackageManager;
import com.torrenix.panoptic.content.PanelConfig;
import com.torrenix.panoptic.content.PanelManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import trikita.log.Log;

public class DownloadManager {

  private static final String tag = DownloadManager.class.getSimpleName();

  private static DownloadManager sInstance;

  private LinkedList<PanelManager.PanelEntity> mPanelQueue = new LinkedList<>();
  private LinkedList<PackageManager.InventoryEntity> mDownloadQueue = new LinkedList<>();
  private NotificationUtils mNotificationUtils;
  /**
   * Notification id of the current package batch, chosen when a batch starts on an empty queue.
   */
  private int mDownloadId;

  private DownloadManager(Context ctx) {
    mNotificationUtils = NotificationUtils.getInstance(ctx);
    EventBus.getDefault().register(this);
  }

  /**
   * Only the first context passed is used, and later calls return the same instance.
   */
  public static DownloadManager getInstance(Context ctx) {
    if (sInstance == null) {
      sInstance = new DownloadManager(ctx);
    }
    return sInstance;
  }

  public void addPanels(List<PanelManager.PanelEntity> panels) {
    Log.d(tag, "addPanels: cnt=" + panels.size());
    // Emptiness is checked before adding. A non-empty queue already has its head in flight, and
    // that download's completion event will move on to the new entries. When the queue is empty
    // the list must not be, because startPanelDownload calls getFirst.
    boolean newDownload = mPanelQueue.isEmpty();
    mPanelQueue.addAll(panels);
    if (newDownload) {
      startPanelDownload();
    }
  }

  public void addDownloads(List<PackageManager.InventoryEntity> packages) {
    Log.d(tag, "addDownloads: cnt=" + packages.size());
    boolean newDownload = mDownloadQueue.isEmpty();
    mDownloadQueue.addAll(packages);
    if (newDownload) {
      // nextInt(MAX_VALUE - 1) + 1 gives 1 through Integer.MAX_VALUE - 1, never 0.
      mDownloadId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
      // The queue was empty, so a single package is the only entry and the notification can name
      // it. Three packages give the multiple-download notification with a count of 3.
      if (packages.size() == 1) {
        mNotificationUtils.createSingleDownloadNotification(mDownloadId, mDownloadQueue.getFirst().getName());
      } else {
        mNotificationUtils.createMultipleDownloadNotification(mDownloadId, mDownloadQueue.size());
      }
      startDownload();
    }
  }

  private void startPanelDownload() {
    Log.d(tag, "startPanelDownload: panelId=" + mPanelQueue.getFirst().getId());
    PanelManager.PanelEntity pe = mPanelQueue.getFirst();
    // A not-modified answer arrives as a null panel with a null exception. The event handler logs
    // this as a failure but still moves to the next panel.
    App.getApiService().getPanel(pe.getId(), pe.getRevision(), new Api.GetPanelCallback() {
      @Override
      public void onResult(JSONObject panel, Exception e) {
        EventBus.getDefault().post(new E.PanelDownloaded(panel, e));
      }

      @Override
      public void onNonModified() {
        EventBus.getDefault().post(new E.PanelDownloaded(null, null));
      }

      @Override
      public void onUnauthorized() {
        // No PanelDownloaded event is posted here, so the remaining panels are dropped after the
        // token request rather than retried.
        mPanelQueue.clear();
        App.getApiService().obtainToken();
      }
    });
  }

  private void startDownload() {
    Log.d(tag, "startDownload " + mDownloadQueue.getFirst().getId());
    PackageManager.InventoryEntity ie = mDownloadQueue.getFirst();
    App.getApiService().downloadPackage(ie.getId(), ie.getSku(), new Api.DownloadCallback() {
      @Override
      public void onResult(String sku, File f, Exception e) {
        // mDownloadId is read when the callback runs, not when the download started.
        EventBus.getDefault().post(new E.DownloadCompleted(mDownloadId, sku, f, e));
      }

      @Override
      public void onCancelled() {
        //cancelled
        Log.d(tag, "onCancelled() package download");
      }
    });
  }

  public void stopDownload() {
    Log.d(tag, "stopDownload");
    mPanelQueue.clear();
    mDownloadQueue.clear();
    mNotificationUtils.cancelAll();
    App.getApiService().cancelDownload();
  }

  public void onEvent(E.PanelDownloaded e) {
    Log.d(tag, "PanelDownloaded event received");
    // Guarded because stopDownload or an unauthorized answer may already have emptied the queue
    // before this event arrives.
    if (mPanelQueue.peekFirst() != null) {
      mPanelQueue.removeFirst();
    }
    if (e.exception == null && e.panel != null) {
      // Parsing and storing run on a new thread while the next download starts at once, so panels
      // are not guaranteed to be added in queue order.
      new Thread(() -> {
        try {
          PanelConfig c = PanelConfig.fromJson(e.panel.toString());
          App.getPanelManager().add(c);
        } catch (IOException exception) {
          Log.d(tag, "failed to parse json with panel body");
        }
      }).start();
    } else {
      Log.d(tag, "failed to download panel");
    }
    if (!mPanelQueue.isEmpty()) {
      Log.d(tag, mPanelQueue.size() + " more panels should be downloaded");
      startPanelDownload();
    } else {
      Log.d(tag, "no pending panel downloads left in queue");
    }
  }

  public void onEvent(E.DownloadCompleted e) {
    Log.d(tag, "DownloadCompleted event received");
    // stopDownload emptied the queue while this download finished: nothing is left to go on with.
    if (mDownloadQueue.isEmpty()) {
      return;
    }
    // The name is read before removal for use in the failure notification.
    String packageName = mDownloadQueue.getFirst().getName();
    mDownloadQueue.removeFirst();
    // A failure does not stop the batch. The next package starts, and the progress notification is
    // cancelled only when the failed package was the last. A failure notification is created in
    // both cases.
    if (e.exception != null) {
      Log.d(tag, "failed to download package: sku=" + e.sku);
      if (!mDownloadQueue.isEmpty()) {
        Log.d(tag, mDownloadQueue.size() + " more packages should be downloaded");
        startDownload();
      } else {
        Log.d(tag, "cancel running notifications");
        mNotificationUtils.cancelNotification(e.downloadId);
      }
      mNotificationUtils.createFailureNotification(packageName);
    } else {
      // After a success on the last package, only a log line follows, and the progress
      // notification is left as it is.
      if (!mDownloadQueue.isEmpty()) {
        Log.d(tag, mDownloadQueue.size() + " more packages should be downloaded");
        startDownload();
      } else {
        Log.d(tag, "no pending downloads left in queue");
      }
    }
  }
}

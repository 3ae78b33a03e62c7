package com.torrenix.panoptic.content;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.ModelArgsActivity;
import com.torrenix.panoptic.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import trikita.log.Log;

/**
 * Singleton that posts download, install, info and failure notifications. Each tracked one is
 * keyed by its notification id and tagged with the download id it belongs to. Several may share a
 * download id, and lookups by download id take whichever matching entry the HashMap yields first.
 */
public class NotificationUtils {

    public static final int DOWNLOAD_NOTIFICATION_TYPE = 0;
    public static final int INSTALL_NOTIFICATION_TYPE = 1;
    public static final int INFO_NOTIFICATION_TYPE = 2;

    private static final String tag = "NotificationUtils";

    private static NotificationUtils mInstance = null;
    private static Context mContext;
    private NotificationManager mNotificationManager;
    private Map<Integer, NotificationInfo> mNotifications;
    private int mLastId = 0;

    private NotificationUtils(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifications = new HashMap<Integer, NotificationInfo>();
    }

    /**
     * The first caller's context also supplies the NotificationManager. Later calls only replace
     * the context used for strings, layouts and intents.
     */
    public static NotificationUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationUtils(context);
        } else {
            mContext = context;
        }
        return mInstance;
    }

    // ACCESSORS /////////////////////////////////////////////////

    /**
     * Get notification count for given download id
     * @param id unique download id
     * @return notification count, default 1
     */
    public int getNotificationCount(int id) {
        // HashMap order is unspecified, so when entries share this id any one of their counts may
        // come back. Returns 1 when none match.
        for (NotificationInfo ni: mNotifications.values()) {
            if (ni.tag == id) {
                return ni.count;
            }
        }
        return 1;
    }

    public int getNotificationType(int id) {
        for (NotificationInfo ni: mNotifications.values()) {
            if (ni.tag == id) {
                return ni.type;
            }
        }
        // -1 marks an id with no tracked notification and matches none of the type constants.
        return -1;
    }

    public void decrementLeftDownloads(int id) {
        // Every entry with this download id is lowered, with no floor, so left can drop below
        // zero.
        for (NotificationInfo ni : mNotifications.values()) {
            if (ni.tag == id) {
                ni.left -= 1;
            }
        }
    }

    public boolean hasPendingDownloads(int id) {
        for (NotificationInfo ni : mNotifications.values()) {
            // Only the first matching entry decides the result; break stops the scan, so other
            // entries with the same id are not consulted.
            if (ni.tag == id) {
                if (ni.left > 0) {
                    return true;
                } else {
                    break;
                }
            }
        }
        return false;
    }

    // MUTATORS /////////////////////////////////////////////////

    /**
     * Creates download ongoing notification for one package.
     * @param id unique download id
     * @param packageName name of package
     * @return unique notification id used for updating and destroying notification
     */
    public int createSingleDownloadNotification(int id, String packageName) {
        Log.d(tag, "createSingleDownloadNotification id=" + id + " packageName=" + packageName);
        String text = mContext.getString(R.string.notification_downloading) + " \"" + packageName + "\"";
        Notification notification = createProgressNotification(text);
        // Download notifications do not cancel earlier ones, so several can coexist under one
        // download id.
        mNotificationManager.notify(mLastId, notification);
        mNotifications.put(mLastId, new NotificationInfo(id, null, 1, DOWNLOAD_NOTIFICATION_TYPE, notification));
        // Returns the id just used, then advances it; ids restart at 0 after cancelAll.
        return mLastId++;
    }

    /**
     * Creates download ongoing notification for more than one package.
     * @param id unique download id
     * @param cnt number of packages to be downloaded in group
     * @return unique notification id used for updating and destroying notification
     */
    public int createMultipleDownloadNotification(int id, int cnt) {
        Log.d(tag, "createMultipleDownloadNotification id=" + id + " cnt=" + cnt);
        String text = mContext.getString(R.string.notification_downloading) + " " + cnt + " "
            + mContext.getString(R.string.notification_multiple_suffix);
        Notification notification = createProgressNotification(text);
        mNotificationManager.notify(mLastId, notification);
        mNotifications.put(mLastId, new NotificationInfo(id, null, cnt, DOWNLOAD_NOTIFICATION_TYPE, notification));
        return mLastId++;
    }

    /**
     * Creates install ongoing notification for one package.
     * @param id unique download id
     * @param packageName name of package
     * @return unique notification id used for updating and destroying notification
     */
    public int createSingleInstallNotification(int id, String packageName) {
        Log.d(tag, "createSingleInstallNotification id=" + id + " packageName=" + packageName);
        String text = mContext.getString(R.string.notification_installing) + " \"" + packageName + "\"";
        Notification notification = createProgressNotification(text);
        // Cancel before put: cancelNotification drops every entry with this download id, so
        // calling it after put would also drop the new notification. This is how the download
        // notification is replaced.
        cancelNotification(id);
        mNotificationManager.notify(mLastId, notification);
        mNotifications.put(mLastId, new NotificationInfo(id, null, 1, INSTALL_NOTIFICATION_TYPE, notification));
        return mLastId++;
    }

    /**
     * Creates install ongoing notification for more than one package,
     * showing a generic message with the package count.
     * @param id unique download id
     * @param cnt number of packages to be installed in group
     * @return unique notification id used for updating and destroying notification
     */
    public int createMultipleInstallNotification(int id, int cnt) {
        Log.d(tag, "createMultipleInstallNotification id=" + id + " cnt=" + cnt);
        String text = mContext.getString(R.string.notification_installing)
            + " " + cnt + " " + mContext.getString(R.string.notification_multiple_suffix);
        Notification notification = createProgressNotification(text);
        cancelNotification(id);
        mNotificationManager.notify(mLastId, notification);
        mNotifications.put(mLastId, new NotificationInfo(id, null, cnt, INSTALL_NOTIFICATION_TYPE, notification));
        return mLastId++;
    }

    /**
     * Creates info notification for one package.
     * @param id unique download id
     * @param text notification text
     * @return unique notification id used for updating and destroying notification
     */
    public int createSingleInfoNotification(int id, String packageId, String text, Bitmap icon) {
        Log.d(tag, "createSingleInfoNotification id=" + id + " packageId=" + packageId + " packageName=" + text);
        String topMsg = mContext.getString(R.string.notification_installed) + " \"" + text + "\"";
        Notification notification = createCustomIconNotification(packageId, text, topMsg, icon);
        // As with install, earlier notifications for this download id are removed first.
        cancelNotification(id);
        mNotificationManager.notify(mLastId, notification);
        mNotifications.put(mLastId, new NotificationInfo(id, packageId, 1, INFO_NOTIFICATION_TYPE, notification));
        return mLastId++;
    }

    /**
     * Creates info notification for more than one package,
     * showing a generic message with the package count.
     * @param id unique download id
     * @param cnt number of packages to be added in group
     * @return unique notification id used for updating and destroying notification
     */
    public int createMultipleInfoNotification(int id, int cnt) {
        Log.d(tag, "createMultipleInfoNotification id=" + id + " cnt=" + cnt);
        String topMsg = mContext.getString(R.string.notification_installed)
            + " " + cnt + " " + mContext.getString(R.string.notification_multiple_suffix);
        Notification notification = createCustomIconNotification(null, topMsg, topMsg, null);
        cancelNotification(id);
        mNotificationManager.notify(mLastId, notification);
        mNotifications.put(mLastId, new NotificationInfo(id, null, cnt, INFO_NOTIFICATION_TYPE, notification));
        return mLastId++;
    }

    /**
     * Creates failure notification.
     * @param packageName name of package that failed
     * @return unique notification id used for updating and destroying notification
     */
    public int createFailureNotification(String packageName) {
        Log.d(tag, "createFailureNotification packageName=" + packageName);
        String topMsg = mContext.getString(R.string.notification_failed) + " \"" + packageName + "\"";
        Notification notification = createCustomFailureNotification(packageName, topMsg);
        // Not recorded in the map, so neither cancelNotification overload removes it; only
        // cancelAll or a tap does.
        mNotificationManager.notify(mLastId, notification);
        return mLastId++;
    }

    private Notification createCustomIconNotification(String packageId, String text, String topMsg, Bitmap icon) {
        Log.d(tag, "createCustomIconNotification text=" + text + " topMessage=" + topMsg);
        Intent intent;
        // A null packageId means a group notification, which opens MainActivity; otherwise
        // ModelArgsActivity receives the package as "driverId".
        if (packageId == null) {
            intent = new Intent(mContext, MainActivity.class);
            intent.setAction("GROUP_INSTALL_NOTIFICATION");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(mContext, ModelArgsActivity.class);
            intent.putExtra("driverId", packageId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        RemoteViews rm = new RemoteViews(mContext.getPackageName(), R.layout.l_notification_custom_icon);
        rm.setTextViewText(R.id.tv_title, text);
        if (icon != null) {
            rm.setImageViewBitmap(R.id.img_icon, icon);
        } else {
            // Group notifications always pass a null icon and get this drawable.
            rm.setImageViewResource(R.id.img_icon, R.drawable.ic_menu_done);
        }

        // The request code is the notification's id, so each notification keeps its own
        // PendingIntent and opens its own driverId.
        Notification.Builder nb = new Notification.Builder(mContext)
            .setSmallIcon(R.drawable.ic_stat_installed)
            .setAutoCancel(true).setOngoing(false).setOnlyAlertOnce(true).setTicker(topMsg)
            .setContentIntent(PendingIntent.getActivity(mContext, mLastId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setWhen(System.currentTimeMillis())
            .setContent(rm);
        return nb.build();
    }

    private Notification createProgressNotification(String text) {
        Log.d(tag, "createProgressNotification text=" + text);

        RemoteViews rm = new RemoteViews(mContext.getPackageName(), R.layout.l_notification_download);
        // Max 0 with indeterminate true shows an endless bar; no real progress is set here.
        rm.setProgressBar(R.id.progressbar_download, 0, 0, true);
        rm.setTextViewText(R.id.tv_title, text);

        // Ongoing and not auto-cancelled, so the user cannot dismiss it. It stays until
        // cancelNotification or cancelAll.
        Notification.Builder nb = new Notification.Builder(mContext)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setAutoCancel(false).setOngoing(true).setOnlyAlertOnce(true).setTicker(text)
                .setWhen(System.currentTimeMillis())
            .setContent(rm);
        return nb.build();
    }

    private Notification createCustomFailureNotification(String text, String topMsg) {
        Log.d(tag, "createFailureNotification text=" + text + " topMessage=" + topMsg);
        RemoteViews rm = new RemoteViews(mContext.getPackageName(), R.layout.l_notification_failure);
        rm.setTextViewText(R.id.tv_title, text);

        Notification.Builder nb = new Notification.Builder(mContext)
            .setSmallIcon(R.drawable.ic_stat_failed)
            .setAutoCancel(true).setOngoing(false).setOnlyAlertOnce(true).setTicker(topMsg)
            .setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
            .setWhen(System.currentTimeMillis())
            .setContent(rm);
        return nb.build();
    }

    /**
     * Destroys group of notifications that has same origin, defined by downloadId
     * @param downloadId download id of the group
     */
    public void cancelNotification(int downloadId) {
        Log.d(tag, "cancelNotification with download id " + downloadId);
        // Removing through the iterator avoids ConcurrentModificationException while all entries
        // with the tag are dropped.
        Iterator<Map.Entry<Integer, NotificationInfo>> iter = mNotifications.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, NotificationInfo> entry = iter.next();
            NotificationInfo ni = entry.getValue();
            if (ni.tag == downloadId) {
                mNotificationManager.cancel(entry.getKey());
                iter.remove();
            }
        }
    }

    public void cancelNotification(String packageId) {
        Log.d(tag, "cancelNotification with package id " + packageId);
        Iterator<Map.Entry<Integer, NotificationInfo>> iter = mNotifications.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, NotificationInfo> entry = iter.next();
            NotificationInfo ni = entry.getValue();
            // Entries with a null packageId, such as group and progress notifications, never
            // match, even when packageId is null.
            if (ni.packageId != null && ni.packageId.equals(packageId)) {
                mNotificationManager.cancel(entry.getKey());
                iter.remove();
            }
        }
    }

    public void cancelAll() {
        mNotificationManager.cancelAll();
        mNotifications.clear();
        // Ids start again from 0, since every notification, failures included, was just cancelled.
        mLastId = 0;
    }

    /**
     * tag holds the download id. left starts equal to count and is lowered by
     * decrementLeftDownloads.
     */
    private class NotificationInfo {
        public int tag;
        public String packageId;
        public int count;
        public int type;
        public Notification notification;
        public int left;

        public NotificationInfo(int tag, String packageId, int cnt, int type, Notification notification) {
            this.tag = tag;
            this.packageId = packageId;
            this.count = cnt;
            this.type = type;
            this.notification = notification;
            this.left = cnt;
        }
    }
}

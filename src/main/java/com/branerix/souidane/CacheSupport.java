package com.branerix.souidane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.File;

public final class CacheSupport {
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    private static final int WORKER_NOTIFICATION_ID = 0x0ac4e;

    private CacheSupport() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are started only on the user's request.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /**
     * The app's folder on the primary external storage, which needs no permission from Android 4.4
     * on and is removed with the app.
     */
    static File getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.branerix.souidane/files/audio_cache");
    }

    /**
     * Lets a worker started with startForegroundService meet the foreground deadline on Android O
     * and later. The notification goes away when the worker stops.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(WORKER_NOTIFICATION_ID, notification);
        }
    }
}

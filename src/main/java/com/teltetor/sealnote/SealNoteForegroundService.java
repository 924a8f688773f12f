/*
 * Runs a foreground service that keeps an ongoing, silent notification. The service is started by
 * MainActivity. In onCreate it calls buildNotification and promotes itself to the foreground with
 * that notification. buildNotification (re)creates a low-importance channel on API 26+ and builds
 * the notification. START_STICKY asks the system to recreate the service after it is killed, and
 * onBind returning null means it cannot be bound.
 */
package com.teltetor.sealnote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 前台服务：保持一个常驻通知，让进程在后台继续运行。
 */
public class SealNoteForegroundService extends Service {

    private static final String CHANNEL_ID = "sealnote_foreground";
    /**
     * Differs from 9003, the fixed id SealNoteIntentService uses for call notifications, so the
     * two never replace each other.
     */
    private static final int NOTI_ID = 9001;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification noti = buildNotification(this);
        // SDK 34+ 需要显式指定前台服务类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34+ the overload that takes a foreground service type is used, with the
            // data-sync type.
            startForeground(NOTI_ID, noti, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTI_ID, noti);
        }
    }

    /**
     * Static, so it can build the notification from any Context. Calling createNotificationChannel
     * again with the same id does not create a duplicate channel.
     */
    public static Notification buildNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "封笺后台运行",
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("保持消息接收不中断");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        // setPriority only matters below API 26; from API 26 on, the channel's IMPORTANCE_LOW
        // governs how the notification is shown.
        return b
            .setContentTitle("封笺")
            .setContentText("正在运行，消息不中断")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_MIN)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

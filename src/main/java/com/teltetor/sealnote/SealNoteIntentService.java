/*
 * Handles Getui SDK callbacks. Only two of them act: onReceiveClientId saves the client id to the
 * sealnote_getui prefs and broadcasts it to MainActivity. onReceiveMessageData turns a
 * pass-through payload into a local notification through showNotification. The other callbacks are
 * empty.
 */
package com.teltetor.sealnote;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * GeTui push service: stores the CID and broadcasts it to MainActivity,
 * and shows pass-through messages as local notifications.
 */
public class SealNoteIntentService extends GTIntentService {

    private static final String TAG = "SealNoteGetui";
    /**
     * Must match the prefs name used by MainActivity and SealNoteGetuiPlugin, which read the
     * stored cid.
     */
    private static final String PREF = "sealnote_getui";

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        // no-op
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.i(TAG, "onReceiveClientId cid=" + clientid);
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A null id is stored as "". apply writes asynchronously, so a read right after may still
        // see the old value in another process.
        sp.edit().putString("cid", clientid != null ? clientid : "").apply();
        // 同步广播 CID 到 JS（若 JS 已就绪则立即生效；否则下次启动会读 prefs）
        Intent intent = new Intent("sealnote.GETUI_CID");
        intent.putExtra("cid", clientid != null ? clientid : "");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // 透传消息：收到后本地主动弹通知
        try {
            byte[] pl = msg.getPayload();
            // Uses the platform default charset, which on Android is UTF-8.
            String text = pl == null ? "" : new String(pl);
            Log.d(TAG, "transmit=" + text);
            // 解析：假设服务端按 { "title": "...", "body": "...", "type": "call|message" } 发
            String title = "封笺";
            String body = text;
            String type = "message";
            // If the text is not JSON, the defaults stay in place; for example, payload hello
            // gives title 封笺, body hello, type message. If the payload is
            // {"title":"A","type":"call"}, the result is title A, type call, and a body of the
            // whole raw JSON text, because body falls back to text.
            try {
                org.json.JSONObject jo = new org.json.JSONObject(text);
                title = jo.optString("title", "封笺");
                body = jo.optString("body", text);
                type = jo.optString("type", "message");
            } catch (Exception ignore) {}
            // 本地显示通知
            showNotification(context, title, body, type);
        } catch (Exception e) {
            Log.w(TAG, "transmit parse failed", e);
        }
    }

    private void showNotification(Context ctx, String title, String body, String type) {
        android.app.NotificationManager nm = (android.app.NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any type other than exactly call, including a missing one, goes to the message channel.
        String channelId = "call".equals(type) ? "sealnote_call" : "sealnote_msg";
        boolean isCall = "call".equals(type);
        int importance = isCall ? android.app.NotificationManager.IMPORTANCE_HIGH
            : android.app.NotificationManager.IMPORTANCE_HIGH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                channelId,
                isCall ? "来电提醒" : "消息通知",
                importance);
            ch.setDescription(isCall ? "来电高优提醒" : "新消息提醒");
            ch.enableVibration(true);
            // The pattern gives three 500 ms vibrations separated by 300 ms pauses.
            ch.setVibrationPattern(new long[]{0, 500, 300, 500, 300, 500});
            ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
        android.app.Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new android.app.Notification.Builder(ctx, channelId);
        } else {
            b = new android.app.Notification.Builder(ctx);
        }
        android.app.Notification noti = b
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setAutoCancel(true)
            .setPriority(isCall ? android.app.Notification.PRIORITY_MAX
                : android.app.Notification.PRIORITY_HIGH)
            .setDefaults(android.app.Notification.DEFAULT_SOUND
                | android.app.Notification.DEFAULT_VIBRATE
                | android.app.Notification.DEFAULT_LIGHTS)
            .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
            .build();
        // Calls reuse id 9003, so a new call notification replaces the previous one. Messages use
        // the current time cut to an int, so separate messages usually show as separate
        // notifications.
        nm.notify(isCall ? 9003 : (int) System.currentTimeMillis(), noti);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        // no-op
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        // no-op
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        // no-op
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        // no-op
    }
}

/*
 * Bootstraps the Capacitor web app and wires Getui push data into it. On startup it registers
 * SealNoteGetuiPlugin before the bridge is built, asks for audio permissions, injects any stored
 * push client id into the page's localStorage, and listens for a broadcast carrying a new id. It
 * then initializes Getui, re-submits low-importance notification channels with high importance,
 * and starts SealNoteForegroundService, writing any start error into localStorage. The back key
 * returns to the #/app route instead of closing while another route is shown.
 */
package com.teltetor.sealnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver cidReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge that BridgeActivity builds there includes
        // this plugin.
        registerPlugin(SealNoteGetuiPlugin.class);
        super.onCreate(savedInstanceState);
        // 0. 申请语音输入权限
        requestPermissions(new String[]{
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS
        }, 101);

        // 1. 启动时主动读一次已存的 CID，直接注入 localStorage
        injectCidFromPrefs();

        // 2. 注册广播：服务拿到新 CID 时实时回注
        cidReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // SealNoteIntentService sends an empty string rather than null, so an empty id
                // still passes the null check and is injected.
                final String cid = intent.getStringExtra("cid");
                if (cid != null) {
                    // Keeps the WebView call on the UI thread, where WebView methods must run.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            injectCidToWeb(cid);
                        }
                    });
                }
            }
        };
        // The action must match the one SealNoteIntentService broadcasts, which also limits
        // delivery to this package with setPackage.
        IntentFilter filter = new IntentFilter("sealnote.GETUI_CID");
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app are delivered.
        // The overload with flags exists from API 26; calling it below that throws NoSuchMethodError.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerReceiver(cidReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cidReceiver, filter);
        }

        // 3. 初始化个推 PushManager
        try {
            com.igexin.sdk.PushManager.getInstance().initialize(getApplicationContext());
            android.util.Log.d("SealNote", "Getui PushManager initialized");
        } catch (Throwable t) {
            android.util.Log.e("SealNote", "Getui PushManager init failed", t);
        }

        // 4. 兜底：强制检查并修正通知通道（覆盖已存在的旧通道，开启 IMPORTANCE_HIGH + 振动）
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Every app channel below HIGH is included, so on later launches this can include
                // the low-importance foreground channel that SealNoteForegroundService creates.
                java.util.List<android.app.NotificationChannel> chans = nm.getNotificationChannels();
                for (android.app.NotificationChannel ch : chans) {
                    if (ch.getImportance() < android.app.NotificationManager.IMPORTANCE_HIGH) {
                        ch.setImportance(android.app.NotificationManager.IMPORTANCE_HIGH);
                        // The pattern waits 0 ms, vibrates 200 ms, pauses 100 ms, then vibrates
                        // 200 ms.
                        ch.setVibrationPattern(new long[]{0, 200, 100, 200});
                        ch.enableVibration(true);
                        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                        nm.createNotificationChannel(ch);
                    }
                }
            }
        } catch (Throwable t) {
            android.util.Log.e("SealNote", "fix notification channels failed", t);
        }

        // 5. 启动前台服务；失败时把错误写入 localStorage
        try {
            Intent fg = new Intent(this, SealNoteForegroundService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // On API 26+ the service must call startForeground soon after starting;
                // SealNoteForegroundService does this in its onCreate.
                startForegroundService(fg);
            } else {
                startService(fg);
            }
        } catch (Throwable t) {
            android.util.Log.e("SealNote", "start foreground service failed", t);
            // Backslashes are escaped first so the backslashes added before quotes are not doubled
            // again; for example it's becomes it\'s, which stays inside the single-quoted JS
            // string.
            final String err = t.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
            android.webkit.WebView wv = bridge.getWebView();
            if (wv != null) {
                wv.evaluateJavascript("try{localStorage.setItem('fg_error','" + err + "');}catch(e){}", null);
            }
        }
    }

    /**
     * Reads the same prefs file and key that SealNoteIntentService writes; the default of "" means
     * nothing is injected until an id has been stored.
     */
    private void injectCidFromPrefs() {
        try {
            android.content.SharedPreferences sp = getSharedPreferences("sealnote_getui", Context.MODE_PRIVATE);
            String cid = sp.getString("cid", "");
            if (cid != null && !cid.isEmpty()) {
                injectCidToWeb(cid);
                android.util.Log.d("SealNote", "inject existing cid=" + cid);
            }
        } catch (Throwable t) {
            android.util.Log.e("SealNote", "read cid prefs failed", t);
        }
    }

    /**
     * Stores the id under getui_cid and fires a getui-cid-ready window event so page code can
     * react. The JS try/catch swallows page-side errors such as unavailable localStorage.
     */
    private void injectCidToWeb(String cid) {
        try {
            android.webkit.WebView webView = bridge.getWebView();
            if (webView != null) {
                String esc = cid.replace("'", "\\'");
                String js = "try{localStorage.setItem('getui_cid', '" + esc + "'); window.dispatchEvent(new Event('getui-cid-ready'));}catch(e){}";
                webView.evaluateJavascript(js, null);
                android.util.Log.d("SealNote", "injected cid to web: " + cid);
            }
        } catch (Throwable t) {
            android.util.Log.e("SealNote", "inject cid to web failed", t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cidReceiver != null) {
            // Any exception from unregistering is ignored, for example when the receiver is no
            // longer registered.
            try { unregisterReceiver(cidReceiver); } catch (Throwable ignore) {}
        }
    }

    @Override
    public void onBackPressed() {
        // 在 # 路由下，如果当前是聊天详情页，返回应当回到列表页
        // 而非直接销毁 Activity
        try {
            android.webkit.WebView webView = bridge.getWebView();
            if (webView != null) {
                String url = webView.getUrl();
                android.util.Log.d("SealNote", "onBackPressed url=" + url);
                // 若当前路由不是 #/app，则跳回 #/app
                if (url != null && !url.endsWith("#/app") && !url.contains("#/app?")) {
                    // Two separate scripts run: the first changes the route, and the second hides
                    // chat-area and shows chat-empty directly.
                    webView.evaluateJavascript("window.location.hash = '#/app';", null);
                    // 同时切换 chat-area / chat-empty 的显示
                    webView.evaluateJavascript(
                        "try{var chatArea=document.getElementById('chat-area');var chatEmpty=document.getElementById('chat-empty');if(chatArea)chatArea.classList.add('hidden');if(chatEmpty)chatEmpty.classList.remove('hidden');}catch(e){}",
                        null
                    );
                    return; // 不 finish()
                }
            }
        } catch (Throwable t) {
            android.util.Log.e("SealNote", "onBackPressed handle failed", t);
        }
        super.onBackPressed();
    }
}

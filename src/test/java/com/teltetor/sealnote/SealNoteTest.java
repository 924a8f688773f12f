/*
 * Drives MainActivity and the two SealNote services under Robolectric and checks what reaches the
 * WebView page, the preferences and the notification manager. The helpers work together: start()
 * runs an activity through setup, the stub push SDK then starts SealNoteIntentService with a
 * client id, idle() runs what those steps posted to the main looper, and lastScript() reads the
 * newest script the page was given. Push callbacks are triggered by building SealNoteIntentService
 * with an intent carrying the stub's CLIENT_ID or PAYLOAD extra. Shadows replace the service
 * worker controller in every test and, in one test, make every foreground service start throw.
 */
package com.teltetor.sealnote;

import static android.app.NotificationManager.IMPORTANCE_HIGH;
import static android.app.NotificationManager.IMPORTANCE_LOW;
import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.igexin.sdk.GTIntentService;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SealNoteTest.ServiceWorkers.class)
public class SealNoteTest {

    /**
     * The host's part: a device's WebView provider hands Capacitor a service worker controller.
     */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Hands back a fresh anonymous controller on every call: settings come back as null
            // and any client passed in is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /**
     * Refuses every foreground service start, as Android does for one that it does not allow.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class RefusingContext extends ShadowContextImpl {
        /**
         * Throws whatever intent is passed in. The message's quote, backslash and newline are
         * there so that refusedForegroundStartReachesThePage can check how the error text is
         * escaped for JavaScript.
         */
        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("it's \\ refused\nnow");
        }
    }

    /**
     * Robolectric gives each test a fresh application, so preferences, started services and
     * notifications do not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Gives code that asks for the current WebView package a package with version 120.0
        // instead of none, before any activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the returned controller already holds a running page.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static String lastScript(MainActivity activity) {
        // Gives null while nothing has been evaluated, which storedCidIsPutIntoThePageOnStart
        // relies on.
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    private SharedPreferences prefs() {
        // This is the file the app keeps the push client id in, under the key "cid".
        return app.getSharedPreferences("sealnote_getui", MODE_PRIVATE);
    }

    private static void idle() {
        // Robolectric's main looper runs posted tasks only when told to, so work the app posts is
        // not visible until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsPageAsksPermissionsAndStartsServices() {
        MainActivity activity = start().get();
        assertEquals("https://localhost", webView(activity).getUrl());
        // Permissions are only recorded as requested here; none of them is granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
            asked.requestedPermissions);
        // getNextStartedService pops started intents in order, so the push service must come first
        // and the foreground service second.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(SealNoteIntentService.class.getName(), push.getComponent().getClassName());
        // The stub PushManager makes a random UUID without dashes, so any non-empty value passes.
        assertFalse(push.getStringExtra(GTIntentService.CLIENT_ID).isEmpty());
        assertEquals(SealNoteForegroundService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedCidIsPutIntoThePageOnStart() {
        // With no stored id, starting evaluates no script at all.
        assertNull(lastScript(start().get()));
        prefs().edit().putString("cid", "a'b").commit();
        // The quote in a'b is escaped with a backslash inside the single-quoted JavaScript string,
        // giving 'a\'b'.
        assertEquals("try{localStorage.setItem('getui_cid', 'a\\'b');"
            + " window.dispatchEvent(new Event('getui-cid-ready'));}catch(e){}", lastScript(start().get()));
    }

    @Test
    public void cidFromPushServiceReachesTheRunningPageOnly() {
        ActivityController<MainActivity> controller = start();
        Intent push = shadowOf(app).getNextStartedService();
        // The stub's onStartCommand turns the CLIENT_ID extra into onReceiveClientId; idle() then
        // runs whatever that posted to the main looper.
        Robolectric.buildService(SealNoteIntentService.class, push).create().startCommand(0, 1);
        idle();
        String cid = push.getStringExtra(GTIntentService.CLIENT_ID);
        assertEquals(cid, prefs().getString("cid", null));
        assertTrue(lastScript(controller.get()).contains("setItem('getui_cid', '" + cid + "')"));

        // After destroy, a broadcast carrying a new id must not reach the page.
        controller.pause().stop().destroy();
        // setPackage makes the broadcast explicit to this app.
        app.sendBroadcast(new Intent("sealnote.GETUI_CID").putExtra("cid", "late").setPackage(app.getPackageName()));
        idle();
        assertFalse(lastScript(controller.get()).contains("late"));
    }

    @Test
    public void getCidAnswersThePageWithTheStoredId() throws Exception {
        MainActivity activity = start().get();
        // Before any id is stored, the answer carries an empty cid rather than failing.
        assertTrue(getCid(activity, "1").contains("\"data\":{\"cid\":\"\"}"));
        prefs().edit().putString("cid", "c1").commit();
        assertTrue(getCid(activity, "2").contains("\"data\":{\"cid\":\"c1\"}"));
    }

    /**
     * Sends what the page's SealNoteGetui.getCid() sends and waits for the answer on the main looper.
     */
    private static String getCid(MainActivity activity, String callbackId) throws InterruptedException {
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        // Same JSON shape the page's Capacitor bridge posts: callbackId, pluginId, methodName and
        // options.
        bridge.postMessage("{\"callbackId\":\"" + callbackId
            + "\",\"pluginId\":\"SealNoteGetui\",\"methodName\":\"getCid\",\"options\":{}}");
        // Capacitor runs plugin calls off the main thread, so each round sleeps to let that thread
        // post its answer and then idles to run it; 500 rounds of 10 ms give roughly five seconds.
        for (int i = 0; i < 500; i++) {
            idle();
            String js = lastScript(activity);
            // Matching on callbackId skips older answers, such as the one for id "1" when id "2"
            // is being waited for.
            if (js != null && js.startsWith("window.Capacitor.fromNative(")
                && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return js;
            }
            Thread.sleep(10);
        }
        // fail always throws; the return below is only there because Java requires one.
        fail("no answer from getCid");
        return null;
    }

    @Test
    public void foregroundServiceKeepsAnOngoingLowNotification() {
        Intent intent = new Intent(app, SealNoteForegroundService.class);
        ServiceController<SealNoteForegroundService> controller =
            Robolectric.buildService(SealNoteForegroundService.class, intent).create();
        ShadowService service = shadowOf(controller.get());
        assertEquals(9001, service.getLastForegroundNotificationId());
        Notification n = service.getLastForegroundNotification();
        assertEquals("sealnote_foreground", n.getChannelId());
        assertEquals(IMPORTANCE_LOW,
            app.getSystemService(NotificationManager.class).getNotificationChannel("sealnote_foreground").getImportance());
        assertEquals("封笺", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("正在运行，消息不中断", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A null intent is passed, as when the system restarts a sticky service.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
    }

    @Test
    public void startRaisesChannelsBelowHigh() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channels have to exist before start(), since starting is what raises them.
        nm.createNotificationChannel(new NotificationChannel("low", "low", IMPORTANCE_LOW));
        NotificationChannel high = new NotificationChannel("high", "high", IMPORTANCE_HIGH);
        high.setVibrationPattern(new long[]{1});
        nm.createNotificationChannel(high);
        start();
        NotificationChannel raised = nm.getNotificationChannel("low");
        assertEquals(IMPORTANCE_HIGH, raised.getImportance());
        assertArrayEquals(new long[]{0, 200, 100, 200}, raised.getVibrationPattern());
        assertEquals(Notification.VISIBILITY_PUBLIC, raised.getLockscreenVisibility());
        // The channel that was already at high keeps its own vibration pattern, so only channels
        // below high are changed.
        assertArrayEquals(new long[]{1}, nm.getNotificationChannel("high").getVibrationPattern());
    }

    @Test
    @Config(shadows = {ServiceWorkers.class, RefusingContext.class})
    public void refusedForegroundStartReachesThePage() {
        // The refused start's message is written to localStorage: the quote becomes \', the
        // backslash is doubled and the newline becomes a space, so it\'s \ refused<newline>now
        // turns into it\'s \\ refused now.
        assertEquals("try{localStorage.setItem('fg_error','java.lang.IllegalStateException: it\\'s \\\\ refused now');}"
            + "catch(e){}", lastScript(start().get()));
    }

    @Test
    public void passThroughMessagesAreShown() {
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // A JSON payload of type call goes to notification id 9003 on sealnote_call at maximum
        // priority.
        deliver("{\"title\":\"A\",\"body\":\"ring\",\"type\":\"call\"}");
        Notification call = nm.getNotification(9003);
        assertEquals("sealnote_call", call.getChannelId());
        assertEquals(Notification.PRIORITY_MAX, call.priority);
        deliver("{\"title\":\"B\",\"body\":\"hi\",\"type\":\"note\"}");
        // Moves the main looper's clock on by one millisecond between the two later deliveries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // A payload that is not JSON is still shown, on sealnote_msg with the fixed title and the
        // raw text as body.
        deliver("plain");
        // Collected into a set of "channel title text", so the order in which notifications are
        // listed does not matter.
        Set<String> shown = new HashSet<>();
        for (Notification n : nm.getAllNotifications()) {
            shown.add(n.getChannelId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        assertEquals(new HashSet<>(Arrays.asList("sealnote_call A ring", "sealnote_msg B hi", "sealnote_msg 封笺 plain")),
            shown);
    }

    private void deliver(String payload) {
        // The stub's onStartCommand wraps these bytes in a GTTransmitMessage and calls
        // onReceiveMessageData.
        Intent intent = new Intent(app, SealNoteIntentService.class).putExtra(GTIntentService.PAYLOAD, payload.getBytes());
        Robolectric.buildService(SealNoteIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void backReturnsToTheAppRouteBeforeFinishing() {
        MainActivity activity = start().get();
        // On the start page, back only runs a script that un-hides chatEmpty and the activity
        // stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(lastScript(activity).contains("chatEmpty.classList.remove('hidden')"));
        for (String url : new String[]{"https://localhost/#/app", "https://localhost/#/app?id=1"}) {
            // Each URL gets a freshly started activity, so the earlier back press leaves no state
            // behind.
            activity = start().get();
            webView(activity).loadUrl(url);
            activity.onBackPressed();
            assertTrue(url, activity.isFinishing());
        }
    }
}

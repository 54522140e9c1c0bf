package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.views.DEEmbedUI5;
import com.zalrato.school.views.DELoginView;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DESimpleLoginView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTestBase {

    /** The host's part: FCM hands a data message to the app's messaging service. */
    static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(DEMessagingService.class).onMessageReceived(message.build());
    }

    /** The menu, as current receiver, reloads its counts on a push; an arrival also shows its toast and horn. */
    @Test
    public void pushReachesTheOpenMenu() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        TextView timelineCount = menu.findViewById(R.id.timeline_count);
        waitUntil(() -> timelineCount.getText().toString().equals("2"));

        backend.getStore().find("timelineUnreadCounts", "idProfessional", 1).put("unreadPostsCount", 12);
        push("command", "5", "message", "Nova publicação");
        waitUntil(() -> timelineCount.getText().toString().equals("+9"));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        push("command", "4", "parameters",
                "{\"subCommand\":\"arrivingAtSchool\",\"gender\":\"F\",\"kinship\":\"mãe\",\"studentName\":\"Ana\",\"TTA\":\"5 min\"}");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("A mãe de Ana está chegando à escola 5 min", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /** With no screen open and notifications on, a push becomes a system notification that opens the launcher. */
    @Test
    public void pushWithNoScreenShowsANotification() throws Exception {
        DEMessagingService.currentReceiver = null; // a static: a screen of an earlier test may still hold it
        DESimpleLoginView context = openLoginForm();
        Intent menuIntent = login(context, "1001", "senha1");
        push("command", "2", "message", "Reunião de pais amanhã");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Novo comunicado", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reunião de pais amanhã", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DELoginView.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));

        Robolectric.buildActivity(DEMainMenu2.class, menuIntent).setup(); // the menu clears them
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** No, zero or negative commands are dropped, and with notifications off nothing shows. */
    @Test
    public void droppedPushesShowNothing() throws Exception {
        DEMessagingService.currentReceiver = null;
        DESimpleLoginView context = openLoginForm();
        login(context, "1001", "senha1");
        push("message", "sem comando");
        push("command", "0", "message", "zero");
        push("command", "-2", "message", "negativo");
        DEUserPreferences.setShowNotifications(context, false);
        push("command", "2", "message", "desligadas");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * Firebase hands a renewed token to the service the package manager resolves for MESSAGING_EVENT;
     * the token is stored and sent to the stand-in by a login with the stored credentials.
     */
    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        ServiceInfo resolved = menu.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(menu.getPackageName()), 0).serviceInfo;
        Class<? extends FirebaseMessagingService> service =
                Class.forName(resolved.name).asSubclass(FirebaseMessagingService.class);
        Robolectric.setupService(service).handleIntent(
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-novo"));

        assertEquals("token-novo", DEUserPreferences.getMessagingToken(menu));
        waitUntil(() -> backend.getStore().find("professionals", "registerCode", "1001")
                .path("pushDevices").toString().contains("token-novo"));
    }

    /**
     * A web module opens the launch page at its view; the page's call to the plugin hands its
     * callback to the screen, and a push while it is open reaches that callback. (Robolectric's WebView
     * runs no JS: the test serves the URL through Cordova's client and calls the plugin as exec would.)
     */
    @Test
    public void webModuleOpensItsViewAndGetsPushes() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.students_layout).performClick();
        DEEmbedUI5 embed = Robolectric.buildActivity(DEEmbedUI5.class, shadowOf(menu).getNextStartedActivity())
                .setup().get();
        SystemWebView page = embed.findViewById(100);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("https://localhost/index.html#students", url);
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        String html = new String(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request)
                .getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("\"DEPushNotification\", \"setNotificationCallBack\""));

        List<PluginResult> results = new ArrayList<>();
        CallbackContext callback = new CallbackContext("DEPushNotification1", page.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        assertTrue(page.getCordovaWebView().getPluginManager().getPlugin("DEPushNotification")
                .execute("setNotificationCallBack", "[]", callback));
        push("command", "2", "parameters", "{\"idNotification\":7}");
        waitUntil(() -> !results.isEmpty());
        assertEquals("{\"command\":2,\"parameters\":{\"idNotification\":7}}", results.get(0).getMessage());
        assertTrue(results.get(0).getKeepCallback());
    }
}

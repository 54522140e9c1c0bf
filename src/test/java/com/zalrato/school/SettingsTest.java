package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.views.DEAboutView;
import com.zalrato.school.views.DEChangePassView;
import com.zalrato.school.views.DELoginView;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DESettingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import playservices.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends BackendTestBase {

    /** Opens the screen a menu tile starts, with the intent the menu built. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openFromMenu(DEMainMenu2 menu, int tile, Class<T> screen) {
        menu.findViewById(tile).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void typePasswords(DEChangePassView screen, String current, String newPassword, String again) {
        ((EditText) screen.findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.new_password2)).setText(again);
        screen.findViewById(R.id.change_password_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String storedPassword() {
        return backend.getStore().find("professionals", "registerCode", "1001").path("password").asText();
    }

    /** The stand-in takes the new password, so the next login needs it. */
    @Test
    public void changesThePassword() throws Exception {
        DEChangePassView screen = openFromMenu(openMainMenu("1001", "senha1"), R.id.layout_change_pass,
                DEChangePassView.class);
        typePasswords(screen, "senha1", "nova123", "nova123");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && latestDialogMessage().equals("Senha alterada"));
        assertEquals("nova123", storedPassword());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        assertEquals(DEMainMenu2.class.getName(),
                login(openLoginForm(), "1001", "nova123").getComponent().getClassName());
    }

    /** An empty field, a wrong current password and differing new ones show their message and send nothing. */
    @Test
    public void changePasswordChecksLocally() throws Exception {
        DEChangePassView screen = openFromMenu(openMainMenu("1001", "senha1"), R.id.layout_change_pass,
                DEChangePassView.class);
        typePasswords(screen, "senha1", "", "nova123");
        assertEquals("Preencha todas as senhas", latestDialogMessage());
        typePasswords(screen, "errada", "nova123", "nova123");
        assertEquals("A senha atual está errada", latestDialogMessage());
        typePasswords(screen, "senha1", "nova123", "outra123");
        assertEquals("As senhas não conferem", latestDialogMessage()); // the latest dialog: no progress followed
        assertEquals("senha1", storedPassword());
    }

    /** Each switch writes its preference, and the launcher and the push delivery follow them. */
    @Test
    public void switchesWriteTheirPreferences() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        waitUntil(() -> DEUserPreferences.hasSetting(menu, DESettingsView.PROFILE_ENABLE_DIARY_APPLY_TO_ALL));
        DESettingsView settings = openFromMenu(menu, R.id.settings_layout, DESettingsView.class);
        Switch applyToAll = settings.findViewById(R.id.enable_diary_apply_to_all);
        assertEquals(View.VISIBLE, applyToAll.getVisibility());
        assertTrue(applyToAll.isChecked());
        applyToAll.performClick();
        ((Switch) settings.findViewById(R.id.alert_medicines)).performClick();
        ((Switch) settings.findViewById(R.id.keep_connected)).performClick();
        ((Switch) settings.findViewById(R.id.show_notifications)).performClick();
        assertFalse(DEUserPreferences.getBoolean(settings, DESettingsView.ENABLE_DIARY_APPLY_TO_ALL));
        assertTrue(DEUserPreferences.getBoolean(settings, DESettingsView.ENABLE_MEDICINE_ALARMS_TAG));
        assertTrue(DEUserPreferences.getBoolean(settings, DESettingsView.KEEP_CONNECTED));
        assertFalse(DEUserPreferences.getShowNotifications(settings));

        // Notifications off: a push with no screen open shows nothing.
        DEMessagingService.currentReceiver = null;
        PushTest.push("command", "2", "message", "Reunião de pais");
        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Keep connected: the launcher logs in again by itself.
        DELoginView launcher = Robolectric.buildActivity(DELoginView.class).setup().get();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(DEMainMenu2.class.getName(), started[0].getComponent().getClassName());

        // The school's profile hides the apply-to-all switch from the next menu load on.
        ((ObjectNode) backend.getStore().root().get("school")).put("isDiaryApplyToAllEnabled", false);
        DEMainMenu2 next = Robolectric.buildActivity(DEMainMenu2.class, started[0]).setup().get();
        waitUntil(() -> !DEUserPreferences.getBoolean(next, DESettingsView.PROFILE_ENABLE_DIARY_APPLY_TO_ALL));
        assertEquals(View.GONE, openFromMenu(next, R.id.settings_layout, DESettingsView.class)
                .findViewById(R.id.enable_diary_apply_to_all).getVisibility());
    }

    /**
     * Reset push token: the real firebase-iid deletes the instance ID and asks Play services (the
     * host's stand-in) for a new token; the app logs in again with it and says so.
     */
    @Test
    public void resetPushTokenLogsInWithTheNewToken() throws Exception {
        initialiseFirebase();
        DESettingsView settings = openFromMenu(openMainMenu("1001", "senha1"), R.id.settings_layout,
                DESettingsView.class);
        PlayServices.install(RuntimeEnvironment.getApplication());
        settings.findViewById(R.id.resetPushTokenButton).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.resetTokenProgress).getVisibility());
        waitUntil(() -> "Registro de notificações renovado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, settings.findViewById(R.id.resetTokenProgress).getVisibility());
        JsonNode devices = backend.getStore().find("professionals", "registerCode", "1001").path("pushDevices");
        assertEquals(1, devices.size());
        assertEquals(DEUserPreferences.getMessagingToken(settings), devices.get(0).path("pushDeviceToken").asText());
    }

    /** About: the menu's about_layout opens the app's name and version. */
    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        DEAboutView about = openFromMenu(openMainMenu("1001", "senha1"), R.id.about_layout, DEAboutView.class);
        assertEquals("Escola", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Versão 4.0.40 Fundamental", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    /**
     * The host's google-services part: FirebaseApp with its options, and the registrars that the
     * library manifests declare on ComponentDiscoveryService (this build merges no library manifest).
     */
    private static void initialiseFirebase() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = context.getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[] {"com.google.firebase.iid.Registrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar,
                    "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA012345678901234567890123456789ab").setProjectId("escola-teste").build());
    }
}

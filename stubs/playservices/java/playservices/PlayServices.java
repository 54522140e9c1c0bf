/*
 * Stand-in for Google Play services' token service, a host part that Robolectric lacks. It puts
 * the package com.google.android.gms on the host and answers firebase-iid's token requests, which
 * bind to com.google.android.c2dm.intent.REGISTER, with a random token per instance ID, sender
 * and scope: a new instance ID gets a new token.
 */
package playservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayServices {

    private static final String PACKAGE = "com.google.android.gms";
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private final Map<String, String> tokens = new HashMap<>();

    /** Installs the stand-in on the host's package manager and binds its token service. */
    public static void install(Application application) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = PACKAGE;
        gms.setLongVersionCode(21_000_000); // the Messenger protocol serves versions from 12000000 on
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".gcm.GcmService");
        shadowOf(application.getPackageManager()).installPackage(gms);

        PlayServices playServices = new PlayServices();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), playServices::answer));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REGISTER).setPackage(PACKAGE), service, messenger.getBinder());
    }

    /** A request's "data" names the instance ID (appid), the sender and the scope of the token. */
    private boolean answer(Message request) {
        Bundle data = request.getData().getBundle("data");
        String key = data.getString("appid") + "|" + data.getString("sender") + "|" + data.getString("scope");
        Bundle result = new Bundle();
        result.putString("registration_id", tokens.computeIfAbsent(key, k -> UUID.randomUUID().toString()));
        Message reply = Message.obtain();
        reply.arg1 = request.arg1;
        Bundle body = new Bundle();
        body.putBundle("data", result);
        reply.setData(body);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}

/*
 * Intercepts LocalBroadcastManager.sendBroadcast under Robolectric: a copy of each intent goes
 * into the static SENT list, which Host exposes as its broadcasts and clears per run, then the
 * real method delivers it to receivers.
 */
package com.solvira.Quran.audioapp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the host: keeps a copy of each local broadcast the app sends, then sends it as usual.
 */
@Implements(value = LocalBroadcastManager.class, isInAndroidSdk = false)
public class ShadowLocalBroadcastManager {

    /**
     * Copy-on-write because service worker threads append while the test thread iterates over it.
     */
    static final List<Intent> SENT = new CopyOnWriteArrayList<>();

    @RealObject
    private LocalBroadcastManager realManager;

    @Implementation
    public boolean sendBroadcast(Intent intent) {
        SENT.add(new Intent(intent));
        // Direct calls the real method, skipping this shadow, so the call does not recurse.
        return reflector(ManagerReflector.class, realManager).sendBroadcast(intent);
    }

    @ForType(LocalBroadcastManager.class)
    interface ManagerReflector {
        @Direct
        boolean sendBroadcast(Intent intent);
    }
}

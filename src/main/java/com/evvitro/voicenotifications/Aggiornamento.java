package com.evvitro.voicenotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Watches a flag that the listener or ChatAdapter sets after each change (update_contact,
 * update_chat) for the screen whose lifecycle it observes: while the screen is shown, and when
 * it comes back, a set flag is cleared and the screen reloads.
 */
class Aggiornamento implements SharedPreferences.OnSharedPreferenceChangeListener, LifecycleObserver {

    private final SharedPreferences prefs;
    private final String chiave;
    private final Runnable ricarica;

    Aggiornamento(Context context, String chiave, Runnable ricarica) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.chiave = chiave;
        this.ricarica = ricarica;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void avvia() {
        prefs.registerOnSharedPreferenceChangeListener(this);
        controlla();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void ferma() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    private void controlla() {
        if (prefs.getBoolean(chiave, false)) {
            prefs.edit().putBoolean(chiave, false).apply();
            ricarica.run();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (chiave.equals(key)) {
            controlla();
        }
    }
}

/*
 * Keeps the listener's ongoing notification in step with two switches. While the screen is in
 * front it listens for preference changes, and a change to either key sends one broadcast,
 * addressed to this app's package, that asks for the notification to be created or cancelled.
 */
package com.evvitro.voicenotifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen over res/xml/preferenze.xml. Turning abilitanotifiche or notificheonoff on
 * or off shows or hides the listener's ongoing notification at once through its receiver.
 */
public class Impostazioni extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferenze);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so a change made while the
        // screen is hidden sends no broadcast.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("abilitanotifiche".equals(key) || "notificheonoff".equals(key)) {
            // Both keys default to true, and the notification is wanted only when both are on; for
            // example abilitanotifiche on with notificheonoff off sends cancellanotifica.
            boolean attiva = prefs.getBoolean("abilitanotifiche", true) && prefs.getBoolean("notificheonoff", true);
            Intent intent = new Intent("com.evvitro.voicewhatsapp.NOTIFICATION_LISTENER");
            intent.setPackage(getPackageName());
            intent.putExtra("command", attiva ? "creanotifica" : "cancellanotifica");
            sendBroadcast(intent);
        }
    }
}

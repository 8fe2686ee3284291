/*
 * Checks that tapping switches on the settings screen, through its list as a user would, changes
 * what the listener does. Turning off 'pronuncia testo' leaves only the prefix spoken. Each
 * notification switch removes or restores the listener's ongoing notification.
 */
package com.evvitro.voicenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImpostazioniTest {

    private final Telefono telefono = new Telefono();
    /**
     * Built as a field, so each test starts with the screen resumed and its preference listener
     * registered.
     */
    private final Impostazioni impostazioni = Robolectric.setupActivity(Impostazioni.class);

    /** Taps the preference with this key in the screen's list, as a user would. */
    private void tocca(String chiave) {
        ListView lista = impostazioni.getListView();
        for (int i = 0; i < lista.getCount(); i++) {
            // Every item with a matching key is tapped; idling afterwards lets the broadcast from
            // Impostazioni reach the listener.
            if (chiave.equals(((Preference) lista.getItemAtPosition(i)).getKey())) {
                lista.performItemClick(null, i, lista.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unInterruttoreCambiaCioCheFaIlListener() {
        tocca("pronuncia testo");
        telefono.posta("Anna", "Ciao, come stai?");

        assertEquals(Arrays.asList("Messaggio da Anna"), telefono.parla());
    }

    @Test
    public void laNotificaPermanenteSegueGliInterruttori() {
        NotificationManager nm = (NotificationManager) telefono.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(MyAccessibilityService.id_foreground));

        tocca("abilitanotifiche");
        assertNull(shadowOf(nm).getNotification(MyAccessibilityService.id_foreground));
        // A second tap turns abilitanotifiche back on; with notificheonoff still on, the
        // notification returns.
        tocca("abilitanotifiche");
        assertNotNull(shadowOf(nm).getNotification(MyAccessibilityService.id_foreground));
        tocca("notificheonoff");
        assertNull(shadowOf(nm).getNotification(MyAccessibilityService.id_foreground));
    }
}

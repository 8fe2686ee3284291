/*
 * Checks the notification listener end to end through Telefono. A posted notification must be
 * spoken with a prefix built from its title, and its text saved in the sender's table, while
 * calls, summaries and other packages are dropped. Further checks cover the listener's ongoing
 * notification and its reply to the list command, that the listener stays enabled, and that Speech
 * speaks early texts in order without touching the listener's notification.
 */
package com.evvitro.voicenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AscoltatoreTest {

    private final Telefono telefono = new Telefono();

    private List<String> messaggi(String contatto) {
        // The table name is kept per contact in the default preferences and is null for a contact
        // that was never saved.
        String tabella = PreferenceManager.getDefaultSharedPreferences(telefono.app).getString("name_create_table" + contatto, null);
        List<String> testi = new ArrayList<>();
        Cursor cursor = new DatabaseHelper(telefono.app).caricaelemento(tabella);
        // The loop reads before it moves, so it relies on caricaelemento returning a cursor
        // already on its first row; a null cursor gives an empty list.
        for (; cursor != null && !cursor.isAfterLast(); cursor.moveToNext()) {
            testi.add(cursor.getString(1));
        }
        return testi;
    }

    @Test
    public void ilMessaggioDiUnContattoVieneLettoESalvato() {
        telefono.posta("Anna", "Ciao, come stai?");

        assertEquals(Arrays.asList("Messaggio da Anna .. Ciao, come stai?"), telefono.parla());
        assertTrue(new DatabaseHelper(telefono.app).exists("Anna"));
        // The spoken text adds 'Messaggio da' and the name, but only the notification's text is
        // stored.
        assertEquals(Arrays.asList("Ciao, come stai?"), messaggi("Anna"));
        assertTrue(shadowOf(telefono.speech.get()).isStoppedBySelf());
    }

    @Test
    public void leTreFormeDeiGruppiSonoLetteESalvateSottoIlGruppo() {
        telefono.posta("Amici", "Bob: ci sei?");
        telefono.posta("Carla @ Amici", "arrivo tra poco");
        telefono.posta("Amici: Dario", "io no");

        assertEquals(Arrays.asList(
                "Messaggio dal gruppo Amici .. Bob: ci sei?",
                "Messaggio dal gruppo Amici . Carla . arrivo tra poco",
                "Messaggio dal gruppo Amici: Dario .. io no"), telefono.parla());
        // 'Carla @ Amici' becomes group Amici with sender Carla, and 'Amici: Dario' is spoken with
        // its full title but stored under Amici; in both, the sender and the text are stored on
        // separate lines.
        assertEquals(Arrays.asList("Bob: ci sei?", "Carla\narrivo tra poco", "Dario\nio no"), messaggi("Amici"));
        DatabaseHelper databaseHelper = new DatabaseHelper(telefono.app);
        assertFalse(databaseHelper.exists("Carla"));
        assertFalse(databaseHelper.exists("Amici: Dario"));
    }

    @Test
    public void ilMessaggioVocalePerdeGliUltimiSetteCaratteri() {
        // The seven dropped characters are ' (0:05)', so the spoken text ends at 'vocale'.
        telefono.posta("Anna", "Messaggio vocale (0:05)");

        assertEquals(Arrays.asList("Messaggio da Anna .. Messaggio vocale"), telefono.parla());
    }

    @Test
    public void chiamateRiepiloghiEAltreAppNonSonoNeLetteNeSalvate() {
        telefono.posta("Chiamata in arrivo", "Anna");
        telefono.posta("Anna", "3 nuovi messaggi");
        telefono.posta("org.telegram.messenger", "Anna", "Ciao");

        assertEquals(Arrays.asList(), telefono.parla());
        // getCount of zero shows that none of the three created a contact.
        assertEquals(0, new DatabaseHelper(telefono.app).getCount());
    }

    @Test
    public void loStessoTestoVieneLettoUnaVoltaFinoAllaRimozioneDiUnaNotifica() {
        telefono.posta("Anna", "Ciao");
        telefono.posta("Anna", "Ciao");
        assertEquals(Arrays.asList("Messaggio da Anna .. Ciao"), telefono.parla());

        // Once a notification is removed, the same text from the same contact is spoken again.
        telefono.rimuovi();
        telefono.posta("Anna", "Ciao");
        assertEquals(Arrays.asList("Messaggio da Anna .. Ciao"), telefono.parla());
    }

    @Test
    public void conLaSuoneriaMutaIlMessaggioESalvatoMaNonLetto() {
        ((AudioManager) telefono.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        telefono.posta("Anna", "Ciao");

        assertEquals(Arrays.asList(), telefono.parla());
        assertEquals(Arrays.asList("Ciao"), messaggi("Anna"));
    }

    @Test
    public void laNotificaPermanenteSiToglieSiRimetteERispondeAllaLista() {
        NotificationManager nm = (NotificationManager) telefono.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notifica = shadowOf(nm).getNotification(MyAccessibilityService.id_foreground);
        assertEquals(MyAccessibilityService.id_foreground, shadowOf(telefono.ascoltatore).getLastForegroundNotificationId());
        assertEquals(telefono.app.getString(R.string.app_name), notifica.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(telefono.app.getString(R.string.txtnotifiche), notifica.extras.getString(Notification.EXTRA_TEXT));

        comando("cancellanotifica");
        assertNull(shadowOf(nm).getNotification(MyAccessibilityService.id_foreground));
        comando("creanotifica");
        assertNotNull(shadowOf(nm).getNotification(MyAccessibilityService.id_foreground));
        comando("list");
        // The three commands sent by comando are at indices 0 to 2, so the listener's reply to
        // list is at 3.
        Intent risposta = shadowOf(telefono.app).getBroadcastIntents().get(3);
        assertEquals("com.evvitro.voicewhatsapp.NOTIFICATION_LISTENER_SERVICE", risposta.getAction());
        assertEquals("canc", risposta.getStringExtra("notification_event"));
    }

    @Test
    public void avviatoORiavviatoIlListenerRestaAttivo() {
        ComponentName componente = new ComponentName(telefono.app, MyAccessibilityService.class);
        // Neither a null start intent nor onTaskRemoved may leave the component disabled.
        telefono.ascoltatore.onStartCommand(null, 0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, telefono.app.getPackageManager().getComponentEnabledSetting(componente));
        telefono.ascoltatore.onTaskRemoved(null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, telefono.app.getPackageManager().getComponentEnabledSetting(componente));
    }

    private void comando(String comando) {
        // idle runs the main looper, so the receiver has handled the command before the next
        // assertion.
        telefono.app.sendBroadcast(new Intent("com.evvitro.voicewhatsapp.NOTIFICATION_LISTENER").putExtra("command", comando));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speechLeggeNellOrdineAncheIITestiArrivatiPrimaDelMotoreENonTocaLaNotificaDelListener() {
        telefono.posta("Anna", "uno");
        telefono.posta("Bruno", "due");
        // Both texts are posted before parla, so they can reach Speech before its engine is ready;
        // the spoken list shows they keep their order.
        telefono.parla();
        Speech speech = telefono.speech.get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        assertEquals(Arrays.asList("Messaggio da Anna .. uno", "Messaggio da Bruno .. due"), shadowOf(tts).getSpokenTextList());
        assertEquals(Speech.id_speech, shadowOf(speech).getLastForegroundNotificationId());
        assertTrue(shadowOf(speech).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) telefono.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Speech runs in the foreground under id_speech, so stopping it leaves id_foreground
        // posted.
        assertNotNull(shadowOf(nm).getNotification(MyAccessibilityService.id_foreground));
        telefono.speech.destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }
}

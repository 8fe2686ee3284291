/*
 * Drives Main2Activity through Robolectric after posting messages through Telefono. The tests
 * cover message order and the day separator, deletion through the long-press selection mode and
 * its confirmation dialog, and how deletions change the contact's stored last message and time.
 * The helpers find rows by their message text, and rigaContatto reads the contact's stored row
 * straight from DatabaseHelper.
 */
package com.evvitro.voicenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Telefono telefono = new Telefono();

    private Main2Activity apri(String contatto) {
        Intent intent = new Intent(telefono.app, Main2Activity.class).putExtra("nome", contatto);
        // setup runs create, start and resume, so the first load has happened before the rows are
        // read.
        return Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
    }

    private List<View> righe(Main2Activity activity) {
        return Telefono.righe(activity.findViewById(R.id.recycler));
    }

    private List<String> messaggi(Main2Activity activity) {
        List<String> messaggi = new ArrayList<>();
        for (View riga : righe(activity)) {
            messaggi.add(Telefono.testo(riga, R.id.message_text));
        }
        return messaggi;
    }

    private View riga(Main2Activity activity, String messaggio) {
        for (View riga : righe(activity)) {
            if (Telefono.testo(riga, R.id.message_text).equals(messaggio)) {
                return riga;
            }
        }
        // Fails the test, naming the text that no row shows.
        throw new AssertionError(messaggio);
    }

    /** Long-presses the first message, taps the others, deletes and confirms. */
    private void elimina(Main2Activity activity, String... messaggi) {
        riga(activity, messaggi[0]).performLongClick();
        // A long press starts the selection mode with only the pressed row selected; the later
        // taps add the others.
        assertEquals("1 selezionati", titoloModo(activity));
        for (int i = 1; i < messaggi.length; i++) {
            riga(activity, messaggi[i]).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.delete).performClick();
        AlertDialog conferma = (AlertDialog) ShadowDialog.getLatestDialog();
        conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor also advances the clock by a second, so work posted with a delay of up to a
        // second after confirming has run before rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String titoloModo(Main2Activity activity) {
        // The title is read from the contextual action bar that AppCompat shows while the mode is
        // on.
        View barra = activity.findViewById(androidx.appcompat.R.id.action_context_bar);
        return ((androidx.appcompat.widget.ActionBarContextView) barra).getTitle().toString();
    }

    /** The contact's row in the whatsapp table: last message and its time in milliseconds. */
    private String rigaContatto(String contatto) {
        try (Cursor cursor = new DatabaseHelper(telefono.app).fetchContactsByName(contatto)) {
            // Columns 3 and 4 hold the last text and its time. The cursor is read where
            // fetchContactsByName leaves it, so it must already be on the row of this contact.
            return cursor.getString(3) + "|" + cursor.getLong(4);
        }
    }

    @Test
    public void iMessaggiAppaionoInOrdineConIlSeparatore() {
        telefono.posta("Anna", "uno");
        telefono.posta("Anna", "due");
        Main2Activity activity = apri("Anna");

        assertEquals("Anna", activity.getTitle().toString());
        assertEquals(Arrays.asList("uno", "due"), messaggi(activity));
        List<View> righe = righe(activity);
        // Only the first message of a day shows the separator, labelled Oggi for today.
        assertEquals("Oggi", Telefono.testo(righe.get(0), R.id.separator));
        assertEquals(View.VISIBLE, righe.get(0).findViewById(R.id.separator).getVisibility());
        assertEquals(View.GONE, righe.get(1).findViewById(R.id.separator).getVisibility());
        assertEquals(MyAccessibilityService.getDate(), Telefono.testo(righe.get(1), R.id.message_date));
    }

    @Test
    public void eliminareAggiornaLaChatELaRigaDelContatto() {
        long inizio = System.currentTimeMillis();
        telefono.posta("Anna", "uno");
        String primo = rigaContatto("Anna");
        telefono.posta("Anna", "due");
        telefono.posta("Anna", "tre");
        telefono.posta("Anna", "quattro");
        Main2Activity activity = apri("Anna");
        String riga = rigaContatto("Anna");

        elimina(activity, "due");
        assertEquals(Arrays.asList("uno", "tre", "quattro"), messaggi(activity));
        // Deleting a middle message leaves the last message and its time unchanged.
        assertEquals(riga, rigaContatto("Anna"));

        elimina(activity, "quattro", "tre");
        assertEquals(Arrays.asList("uno"), messaggi(activity));
        // Deleting the two newest brings back exactly the row saved after the first message, time
        // included.
        assertEquals(primo, rigaContatto("Anna"));

        elimina(activity, "uno");
        assertEquals(Arrays.asList(), messaggi(activity));
        String[] vuota = rigaContatto("Anna").split("\\|");
        assertEquals("", vuota[0]);
        // An emptied chat leaves a blank text and a time no earlier than the test's start.
        assertTrue(Long.parseLong(vuota[1]) >= inizio);
    }

    @Test
    public void svuotareLaChatDopoUnEliminazioneTogliePureIMessaggiSuccessivi() {
        telefono.posta("Anna", "uno");
        telefono.posta("Anna", "due");
        telefono.posta("Anna", "tre");
        elimina(apri("Anna"), "uno");
        DatabaseHelper databaseHelper = new DatabaseHelper(telefono.app);
        String tabella = PreferenceManager.getDefaultSharedPreferences(telefono.app).getString("name_create_table" + "Anna", null);
        // The table is found through its preference and emptied after an earlier deletion in the
        // same table.
        databaseHelper.deleteAllItem(tabella);
        try (Cursor cursor = databaseHelper.caricaelemento(tabella)) {
            assertEquals(0, cursor.getCount());
        }
    }
}

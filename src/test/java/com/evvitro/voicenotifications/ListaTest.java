/*
 * Checks MainActivity's contact list, with each row given by Telefono.contatti as name, time label
 * and last text joined by '|'. Older messages show Ieri or a date. Search filters by part of the
 * name. The list reloads on update_contact both while shown and after returning. Row, picture and
 * menu each start the expected screen.
 */
package com.evvitro.voicenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListaTest {

    private final Telefono telefono = new Telefono();
    /**
     * Kept so a test can drive the lifecycle later, as the reload test does with pause, stop and
     * resume.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity apri() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void unMessaggioSalvatoAppareComeRiga() {
        telefono.posta("Anna", "Ciao, come stai?");

        assertEquals(Arrays.asList("Anna|" + MyAccessibilityService.getDate() + "|Ciao, come stai?"), Telefono.contatti(apri()));
    }

    @Test
    public void laRigaMostraIeriOLaDataPerIGiorniPassati() {
        telefono.posta("Anna", "ieri");
        telefono.posta("Bruno", "tempo fa");
        long giorno = 24L * 60 * 60 * 1000;
        // The times are overwritten after posting, under millisecond plus the name: Anna's is
        // exactly one day before now, and Bruno's is a fixed instant rather than one relative to
        // now.
        PreferenceManager.getDefaultSharedPreferences(telefono.app).edit()
                .putLong("millisecondAnna", System.currentTimeMillis() - giorno)
                .putLong("millisecondBruno", 1591012800000L).apply();

        assertEquals(Arrays.asList("Bruno|01/06/20|tempo fa", "Anna|Ieri|ieri"), Telefono.contatti(apri()));
    }

    @Test
    public void laRicercaFiltraPerNomeERipristinaLaLista() {
        telefono.posta("Anna", "uno");
        telefono.posta("Bruno", "due");
        telefono.posta("Marianna", "tre");
        MainActivity activity = apri();
        EditText cerca = activity.findViewById(R.id.cerca);
        String ora = MyAccessibilityService.getDate();

        cerca.setText("anna");
        // 'anna' matches both Anna and Marianna, so the match ignores case and may fall anywhere
        // in the name.
        assertEquals(Arrays.asList("Anna|" + ora + "|uno", "Marianna|" + ora + "|tre"), Telefono.contatti(activity));
        cerca.setText("zeta");
        assertEquals(Arrays.asList(), Telefono.contatti(activity));
        cerca.setText("");
        assertEquals(3, Telefono.contatti(activity).size());
    }

    @Test
    public void laListaSiRicaricaConUpdateContactMentreEVistaEAlRitorno() {
        MainActivity activity = apri();
        assertEquals(Arrays.asList(), Telefono.contatti(activity));

        telefono.posta("Anna", "subito");
        assertEquals(Arrays.asList("Anna|" + MyAccessibilityService.getDate() + "|subito"), Telefono.contatti(activity));
        // With a default of true, this passes only if the flag exists and has been cleared by the
        // reload.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("update_contact", true));

        // While the activity is paused Aggiornamento is unregistered, so this post is picked up
        // only by the check that runs on resume.
        controller.pause().stop();
        telefono.posta("Anna", "dopo");
        controller.restart().resume();
        assertEquals(Arrays.asList("Anna|" + MyAccessibilityService.getDate() + "|dopo"), Telefono.contatti(activity));
    }

    @Test
    public void rigaImmagineEMenuApronoLeAltreSchermate() {
        telefono.posta("Anna", "Ciao");
        MainActivity activity = apri();
        // Called for its effect on the list, so that a row view exists for getChildAt.
        Telefono.contatti(activity);
        ListView lista = activity.findViewById(R.id.lista);
        View riga = lista.getChildAt(0);

        lista.performItemClick(riga, 0, lista.getItemIdAtPosition(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Anna", intent.getStringExtra("nome"));

        // The picture's click reaches mostraIcona, which takes the name from the view's tag.
        riga.findViewById(R.id.image).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeforeShowIcon.class.getName(), intent.getComponent().getClassName());
        assertEquals("Anna", intent.getStringExtra("nome"));

        shadowOf(activity).clickMenuItem(R.id.impostazioni);
        assertEquals(Impostazioni.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

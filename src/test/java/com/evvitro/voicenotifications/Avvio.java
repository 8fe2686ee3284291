package com.evvitro.voicenotifications;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README): Robolectric stands for the phone. It posts to the listener the
 * notifications of a tab-separated file (package, title, text a line; -Dnotifiche=FILE, by default
 * notifiche.tsv), prints each sentence spoken, then the contact list and each contact's chat.
 * It is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        Telefono telefono = new Telefono();
        for (String riga : Files.readAllLines(Paths.get(System.getProperty("notifiche", "notifiche.tsv")), StandardCharsets.UTF_8)) {
            String[] campi = riga.split("\t", 3);
            if (campi.length < 3) {
                continue;
            }
            System.out.println("notifica  " + String.join(" | ", campi));
            telefono.posta(campi[0], campi[1], campi[2]);
            for (String detto : telefono.parla()) {
                System.out.println("  letto   " + detto);
            }
        }
        MainActivity lista = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (View riga : Telefono.righe(lista.findViewById(R.id.lista))) {
            String nome = Telefono.testo(riga, R.id.tv_person_name);
            System.out.println("contatto  " + nome + " | " + Telefono.testo(riga, R.id.ora) + " | " + Telefono.testo(riga, R.id.txt).replace("\n", " / "));
            Intent intent = new Intent(lista, Main2Activity.class).putExtra("nome", nome);
            Main2Activity chat = Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
            for (View messaggio : Telefono.righe(chat.findViewById(R.id.recycler))) {
                String giorno = Telefono.testo(messaggio, R.id.separator);
                System.out.println("  " + (giorno.isEmpty() ? "" : "[" + giorno + "] ") + Telefono.testo(messaggio, R.id.message_date)
                        + "  " + Telefono.testo(messaggio, R.id.message_text).replace("\n", " / "));
            }
        }
    }
}

package com.evvitro.voicenotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part under Robolectric: creates the listener as the system does, hands it the
 * messenger's notifications, and runs the Speech starts that it asked for with the engine
 * reported ready.
 */
class Telefono {

    final Application app = RuntimeEnvironment.getApplication();
    final MyAccessibilityService ascoltatore = Robolectric.buildService(MyAccessibilityService.class).create().bind().get();
    /** The last Speech service run by parla(). */
    ServiceController<Speech> speech;
    private int id = 0;

    StatusBarNotification notifica(String pacchetto, String titolo, String testo, Bitmap icona) {
        Notification notification = new Notification.Builder(app, "messaggi").setContentTitle(titolo)
                .setContentText(testo).setLargeIcon(icona).build();
        return new StatusBarNotification(pacchetto, pacchetto, ++id, null, Process.myUid(), Process.myPid(),
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    void posta(String titolo, String testo) {
        posta("com.whatsapp", titolo, testo);
    }

    void posta(String pacchetto, String titolo, String testo) {
        ascoltatore.onNotificationPosted(notifica(pacchetto, titolo, testo, null));
    }

    void rimuovi() {
        ascoltatore.onNotificationRemoved(notifica("com.whatsapp", "", "", null));
    }

    /**
     * Delivers every Speech start the listener asked for to one Speech service, reports the
     * engine ready and lets it speak; returns the sentences spoken, in order.
     */
    List<String> parla() {
        List<String> detti = new ArrayList<>();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return detti;
        }
        speech = Robolectric.buildService(Speech.class, intent).create();
        int startId = 0;
        for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
            speech.withIntent(intent).startCommand(0, ++startId);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        detti.addAll(shadowOf(tts).getSpokenTextList());
        return detti;
    }

    /** The rows that a list shows once the screen is drawn. */
    static List<View> righe(ViewGroup lista) {
        shadowOf(Looper.getMainLooper()).idle();
        List<View> righe = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            righe.add(lista.getChildAt(i));
        }
        return righe;
    }

    static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }

    /** Each row of the contact list as "name|time|last message". */
    static List<String> contatti(MainActivity activity) {
        List<String> contatti = new ArrayList<>();
        for (View riga : righe(activity.findViewById(R.id.lista))) {
            contatti.add(testo(riga, R.id.tv_person_name) + "|" + testo(riga, R.id.ora) + "|" + testo(riga, R.id.txt));
        }
        return contatti;
    }
}

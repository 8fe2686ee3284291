package com.evvitro.voicenotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Reads aloud each text handed in the "call" extra, once and in the order received. Texts that
 * arrive before the engine is ready wait in a list. When nothing is left to speak the service
 * leaves the foreground and stops itself.
 */
public class Speech extends Service implements TextToSpeech.OnInitListener {

    /** Not 100, so the listener's ongoing notification is never replaced or removed. */
    public static final int id_speech = 101;
    private static final String CANALE = "speech_channel_id";

    private TextToSpeech tts;
    private boolean pronto = false;
    private final ArrayList<String> inAttesa = new ArrayList<>();
    private int daPronunciare = 0;
    private int progressivo = 0;
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        tts = new TextToSpeech(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id_speech, notifica());
        }
        String testo = intent == null ? null : intent.getStringExtra("call");
        if (testo != null) {
            if (pronto) {
                parla(testo);
            } else {
                inAttesa.add(testo);
            }
        }
        fermaSeFinito();
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            inAttesa.clear();
            fermaSeFinito();
            return;
        }
        pronto = true;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finito();
            }

            @Override
            public void onError(String utteranceId) {
                finito();
            }
        });
        for (String testo : inAttesa) {
            parla(testo);
        }
        inAttesa.clear();
    }

    private void parla(String testo) {
        daPronunciare++;
        tts.speak(testo, TextToSpeech.QUEUE_ADD, null, "speech" + (++progressivo));
    }

    /** The engine reports from its own thread; the count is kept on the main thread. */
    private void finito() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                daPronunciare--;
                fermaSeFinito();
            }
        });
    }

    /** Pending texts keep the service alive until the engine is ready, or has failed. */
    private void fermaSeFinito() {
        if (daPronunciare <= 0 && inAttesa.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
        }
    }

    private Notification notifica() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(CANALE) == null) {
            NotificationChannel canale = new NotificationChannel(CANALE, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            canale.setSound(null, null);
            notificationManager.createNotificationChannel(canale);
        }
        return new NotificationCompat.Builder(this, CANALE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.lettura_in_corso))
                .setSmallIcon(R.drawable.scimmia)
                .build();
    }

    @Override
    public void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

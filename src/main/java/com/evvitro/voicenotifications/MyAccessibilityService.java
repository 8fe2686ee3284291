/*
 * Listens for posted notifications from the package com.whatsapp, drops any whose title or text
 * contains a filter resource string, and sorts the rest by the shape of title and text into group
 * and contact messages. A message that reaches a handling branch may be spoken through the Speech
 * service and is then passed to database(), which updates the badge, preferences and
 * DatabaseHelper tables. The preference strings textgruppi and textcontatti record handled texts
 * and suppress repeats until onNotificationRemoved resets them. onCreate must run first, since it
 * loads prefs, exclusion lists and database objects, and verifica sets mute before each message is
 * handled.
 */
package com.evvitro.voicenotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.vdurmont.emoji.EmojiParser;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.Locale;
import java.util.Objects;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The system binds this listener once notification access is granted to the app and delivers
 * onNotificationPosted and onNotificationRemoved to it. Those callbacks run on the service's main
 * thread, so the long handling in onNotificationPosted, with all its preference reads, speech
 * starts and database writes, happens on that thread.
 */
public class MyAccessibilityService extends NotificationListenerService {


    /**
     * Exclusion lists for groups and contacts, read once in onCreate from the contatti and gruppi
     * preferences with resource defaults. The speech branches test whether the lowercased list
     * contains the lowercased chat name as a substring, so edits to those preferences reach this
     * service only when it is created again.
     */
    public String escludi_gruppi, escludi_contatti;
    /**
     * Adapter over DatabaseHelper cursors. database() swaps its cursor after each write: to
     * caricatutto() when a new chat is inserted, and finally to caricaelemento() for the chat just
     * written.
     */
    public CustomCursorAdapter customAdapter;
    public Handler update;
    /**
     * Shared by database() for every insert, update and table creation; built in onCreate with
     * this service as its context.
     */
    public DatabaseHelper databaseHelper;
    public NotificationManager nManager = null;
    /**
     * Static state shared across calls: contatto and testo hold the current notification's title
     * and text, whatsapp the last composed sentence, temp_gruppi and temp_contatti the history
     * strings read from preferences at the start of each call, and prov_gruppi and prov_contatti
     * the entry most recently appended to those histories.
     */
    public static String testo, contatto, prov_gruppi = "", prov_contatti = "", temp_gruppi = "", temp_contatti = "", whatsapp = "";
    /**
     * Static handle to the default preferences, assigned in onCreate. Every other method reads it,
     * so they all rely on onCreate having run first.
     */
    public static SharedPreferences prefs;
    /**
     * Notification id passed to startForeground; a later showNotification call with the same id
     * replaces the shown notification instead of adding a second one.
     */
    public static final int id_foreground = 100;
    private NLServiceReceiver servicereceiver;
    /**
     * Set by verifica at the start of each handled notification and read by every speech branch.
     * True suppresses speech only; logging, storage and the history update still run.
     */
    public static boolean mute = false;
    /**
     * Pending badge increment. database() raises it to 1, adds it to the stored count and resets
     * it to 0 in the same call, so it is 0 between calls.
     */
    int badge = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered for one action and acts on the command extras creanotifica,
        // cancellanotifica and list. onDestroy unregisters it, and the two calls must stay paired.
        servicereceiver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evvitro.voicewhatsapp.NOTIFICATION_LISTENER");
        registerReceiver(servicereceiver, filter);
        // prefs is static and must be assigned before the lines below read it; the notification
        // callbacks later reuse this same instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // When the preference keys are absent, the resource strings escludi_contatti_custom and
        // escludi_gruppi_custom serve as the exclusion lists.
        escludi_contatti = prefs.getString("contatti", getString(R.string.escludi_contatti_custom));
        escludi_gruppi = prefs.getString("gruppi", getString(R.string.escludi_gruppi_custom));
        databaseHelper = new DatabaseHelper(MyAccessibilityService.this);
        // The adapter starts on the full list cursor from caricatutto(); database() replaces that
        // cursor after later writes.
        customAdapter = new CustomCursorAdapter(MyAccessibilityService.this, databaseHelper.caricatutto());
        // Both switches default to true, so on a fresh install the service promotes itself to the
        // foreground at creation. Turning either off skips the ongoing notification until a
        // creanotifica broadcast asks for it.
        if (prefs.getBoolean("abilitanotifiche", true) && prefs.getBoolean("notificheonoff", true)) {
                showNotification();
        }
        // A Handler built with no looper argument binds to the looper of the creating thread,
        // which for onCreate is the main thread.
        update = new Handler();
    }

    private void showNotification() {

        // Channel setup and notification building run again on every call, whether from onCreate
        // or from the creanotifica broadcast.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel
            if (notificationManager.getNotificationChannel("default_channel_id") == null) {

                // The channel is created only when no channel with this id exists yet. Importance
                // is low, and lights, vibration, sound and badge are all turned off, so the
                // ongoing notification stays silent.
                NotificationChannel mChannel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_LOW);
                mChannel.enableLights(false);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(false);
                mChannel.setDescription("no sound");
                mChannel.setSound(null, null);
                mChannel.setShowBadge(false);
                // Once a channel exists, the platform leaves its importance and sound under user
                // control, so changing the values above does not alter a channel already on a
                // device; only a new channel id would carry them.
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        Intent intent = new Intent(MyAccessibilityService.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The pending intent fires on every tap. With FLAG_ACTIVITY_SINGLE_TOP, an existing top
        // MainActivity is reused instead of stacked.
        PendingIntent contentIntent = PendingIntent.getActivity(MyAccessibilityService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The drawable is decoded to a full bitmap and scaled to 128 by 128 pixels without
        // filtering for the large icon; the same resource also serves as the small icon.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.scimmia);
        // NotificationCompat applies setChannelId from API 26 on and ignores it on older versions,
        // where the channel block above is skipped as well.
        Notification notification = new NotificationCompat.Builder(MyAccessibilityService.this).setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.txtnotifiche))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.scimmia)
                .setLargeIcon(Bitmap.createScaledBitmap(bm, 128, 128, false))
                .setContentIntent(contentIntent)
                .setOngoing(true).setChannelId("default_channel_id")
                .setAutoCancel(false)
                .build();
        // The flags are added after build(): FLAG_NO_CLEAR keeps the notification out of
        // clear-all, and FLAG_ONGOING_EVENT repeats what setOngoing already set.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // startForeground shows the notification under id 100 and keeps it until stopForeground,
        // called by the cancellanotifica broadcast, or until the service ends.
        startForeground(id_foreground, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The superclass binder is what the system uses to deliver notification callbacks to this
        // listener, so it has to be returned here.
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start disables and then re-enables this listener component. DONT_KILL_APP stops the
        // package manager from killing the app's process on either change, and the final state is
        // enabled.
        getPackageManager().setComponentEnabledSetting(new ComponentName(MyAccessibilityService.this, MyAccessibilityService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        getPackageManager().setComponentEnabledSetting(new ComponentName(MyAccessibilityService.this, MyAccessibilityService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The superclass result decides how the system treats the service after its process is
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is removed, the service is started again with an explicit intent and
        // its component is toggled off and on as in onStartCommand; that start also delivers a new
        // onStartCommand, which toggles the component once more.
        startService(new Intent(this, MyAccessibilityService.class));
        getPackageManager().setComponentEnabledSetting(new ComponentName(MyAccessibilityService.this, MyAccessibilityService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        getPackageManager().setComponentEnabledSetting(new ComponentName(MyAccessibilityService.this, MyAccessibilityService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(servicereceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // requestRebind exists from API 24 on; it asks the system to bind this listener
            // component again after it has been destroyed.
            requestRebind(new ComponentName(this, MyAccessibilityService.class));
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // notificheonoff, default true, is the master switch: when false, posted notifications are
        // ignored completely, with no speech, storage or history update.
        if (prefs.getBoolean("notificheonoff", true)) {
            {
                // Notifications from any other package pass through untouched, and verifica is not
                // run for them.
                if (sbn.getPackageName().equals("com.whatsapp")) {
                    /**
                     * Verifica ,se impostato, che l'audio non sia muto.
                     */
                    verifica();
                    /*Riferito alla notifica
                     */
                    Bundle extras = sbn.getNotification().extras;
                    // largeIcon stays null unless one of the two retrieval paths below succeeds;
                    // database() treats null as no image.
                    Bitmap largeIcon = null;
                    contatto = "";
                    // A notification without EXTRA_TITLE is skipped here, before any speech or
                    // storage.
                    CharSequence cs = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
                    if (cs != null) {
                        // The version check only chooses how the large icon is read; the title,
                        // text and filter steps below run on every version.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From API 23 on the large icon is read as an Icon. loadDrawable
                            // yields a Drawable, and the cast to BitmapDrawable throws for other
                            // drawable kinds, which the catch logs while largeIcon stays null.
                            Icon icon = sbn.getNotification().getLargeIcon();
                            if (icon != null) {
                                try {
                                    Drawable d = icon.loadDrawable(this);
                                    largeIcon = ((BitmapDrawable) d).getBitmap();
                                } catch (Exception e) {
                                    Log.e("qwe", "merda " + e.getMessage());
                                }
                            }
                        } else
                            try {
                                // Before API 23 the large icon is read straight from the
                                // EXTRA_LARGE_ICON extra; a value of another type makes the cast
                                // throw and leaves largeIcon null.
                                largeIcon = (Bitmap) sbn.getNotification().extras.get(Notification.EXTRA_LARGE_ICON);

                            } catch (Exception e) {
                                Log.e("qwe", "merda 1 " + e.getMessage());
                            }
                        // contatto takes the title text as is; it is lowercased only for
                        // comparisons and keeps its case in speech and storage.
                        contatto = cs.toString();
                        // When EXTRA_TEXT_LINES is present, testo becomes its last entry;
                        // EXTRA_TEXT is read only when there are no lines. Example: lines "a",
                        // "b", "c" give testo "c".
                        CharSequence[] cha = extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
                        if (cha == null) {
                            cs = extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
                            if (cs != null) {
                                testo = cs.toString();
                            }
                        } else {
                            testo = cha[cha.length - 1].toString();
                        }
                        // The handled-text histories. The fallback values equal the key names, and
                        // onNotificationRemoved writes those same values back, so a reset history
                        // holds just that word.
                        temp_gruppi = prefs.getString("textgruppi", "textgruppi");
                        temp_contatti = prefs.getString("textcontatti", "textcontatti");
                        // Case-insensitive filter: the notification is handled only when the
                        // lowercased title contains none of nine resource strings and the
                        // lowercased text none of fourteen. A single hit drops it with no speech,
                        // storage or history entry. getString returns the strings for the current
                        // locale, so the filter follows the device language.
                        if (!(contatto.toLowerCase().contains(getString(R.string.chiamata_in_arrivo).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.videochiamata_in_arrivo).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.chiamata_vocale_persa).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.chiamate_vocali_perse).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.videochiamata_persa).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.videochiamate_perse).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.chiamate_perse).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.backup).toLowerCase())) &&
                                !(contatto.toLowerCase().contains(getString(R.string.whatsapp).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.whatsapp).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.videochiamata_in_arrivo).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.chiamata_in_arrivo).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.chiamata_vocale_persa).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.chiamate_vocali_perse).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.videochiamata_persa).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.videochiamate_perse).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.chiamate_perse).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.chiamata_in).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.chiamata).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.videochiamata_in_corso).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.invio_video).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.sta_squillando).toLowerCase())) &&
                                !(testo.toLowerCase().contains(getString(R.string.nuovi_messaggi).toLowerCase()))
                        ) {
                            /**
                             * ANNUNCIO NOTIFICA WHATSAPP
                             */
                            boolean emoticons_group_key = prefs.getBoolean("emoticons_group_key", true);
                            // Both emoticon switches default to true, which keeps emojis in the
                            // spoken sentence. They are read once per notification and decide
                            // between removeEmoji and the raw sentence in every branch below.
                            boolean emoticons_contact_key = prefs.getBoolean("emoticons_contact_key", true);
                            // Everything from here on, database() included, runs inside this try.
                            // An out-of-range substring, a missing split part or any exception
                            // from storage ends handling of this notification silently, possibly
                            // after speech has already been started.
                            try {
                                /**
                                 * GRUPPI.
                                 * I gruppi sono riferiti alle notifiche con i due punti nel testo.
                                 */
                                if ((testo.contains(": ")) && !(contatto.contains("@"))) {
                                    // When the title contains the messaggi resource, the text from
                                    // the character before the first "(" through the first ")" is
                                    // removed. Example: "Team (3) end" gives index1 5 and index2
                                    // 7, provx "Team" and provy " end", so contatto becomes "Team
                                    // end". Without a "(" index1 is -1 and substring throws.
                                    if ((contatto.toLowerCase().contains(getString(R.string.messaggi).toLowerCase()))) {
                                        int index1 = contatto.indexOf("(");
                                        int index2 = contatto.indexOf(")");
                                        String provx = contatto.substring(0, index1 - 1);
                                        String provy = contatto.substring(index2 + 1);
                                        contatto = provx + provy;
                                    }
                                    // Repeat suppression for groups: the check looks for the text
                                    // alone inside the stored history, so the same text from
                                    // another chat, or any text contained in an earlier entry, is
                                    // skipped until onNotificationRemoved resets the history.
                                    if (!temp_gruppi.contains(testo)) {
                                        // Three mutually exclusive kinds follow: text containing
                                        // the messaggio_vocale resource plus " (0", text with
                                        // neither the video nor the audio resource plus " (0", and
                                        // text carrying one of those two markers. The two marked
                                        // kinds drop seven trailing characters before speaking.
                                        if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " " + "(0")) {
                                            // runtext drops the last seven characters of the text:
                                            // a 20-character text keeps its first 13, and a text
                                            // shorter than seven throws inside the try. Only the
                                            // spoken sentence uses runtext; storage gets the full
                                            // text.
                                            String runtext = testo.substring(0, testo.length() - 7);
                                            // Speech is skipped while mute is true, but the log,
                                            // storage and history steps after this block run
                                            // either way.
                                            if (!mute) {
                                                // notifiche audio gruppi, default true, turns group
                                                // speech on. The speech switches are re-read from
                                                // preferences for every notification, so changing
                                                // them takes effect from the next message without
                                                // recreating the service.
                                                if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                    // escludi gruppi defaults to false; only when it is
                                                    // true is the chat name checked against
                                                    // escludi_gruppi.
                                                    if (prefs.getBoolean("escludi gruppi", false)) {
                                                        // Substring test on lowercased strings after
                                                        // escludi_gruppo trims the name. Example: with the
                                                        // list "team alpha, family", the names "team" and
                                                        // "family" are both excluded and stay silent, while
                                                        // "team beta" is spoken.
                                                        if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                            // pronuncia testo gruppi, default true, picks
                                                            // between speaking the chat name with the message
                                                            // and speaking the chat name alone.
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                // Sentence layout: the messaggio_gruppo resource, a
                                                                // space, the chat name, " .. " and the shortened
                                                                // text.
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                                // Emoji removal runs on the whole sentence, so
                                                                // emojis in the chat name are dropped as well as
                                                                // those in the message.
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                // Every call starts the Speech service with a new
                                                                // intent carrying this sentence.
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                // Name-only form: the resource, a space and the chat
                                                                // name, with no message text.
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    } else {
                                                        // The same two sentence forms as above, used when
                                                        // the exclusion switch is off and no list check
                                                        // takes place.
                                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        } else {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        }
                                                    }
                                                }
                                            }
                                            // log writes a numbered trace; each handling branch
                                            // has its own number, so the log line shows which path
                                            // a message took.
                                            log("1 " + contatto + " " + testo);
                                            // Storage receives the full text, not runtext, and
                                            // happens whether or not a sentence was spoken.
                                            database(contatto, testo, largeIcon);
                                            // The history entry is "name: text "; because the next
                                            // call checks the text alone, the name part does not
                                            // change which repeats are caught.
                                            prov_gruppi = contatto + ": " + testo + " ";
                                            // apply() updates the in-memory preferences at once
                                            // and writes to disk in the background, so the next
                                            // notification already reads the longer history. The
                                            // history grows with every handled message until a
                                            // removal resets it.
                                            prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();
                                        } else if (!(testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " " + "(0")) && !(testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " " + "(0"))) {
                                            if (!mute) {
                                                if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                    if (prefs.getBoolean("escludi gruppi", false)) {
                                                        if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                // Same layout as the voice form, with the full text
                                                                // in place of runtext.
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testo;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    } else {
                                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testo;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        } else {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        }
                                                    }
                                                }
                                            }
                                            log("3 " + contatto + " " + testo);
                                            // As in the voice branch, the same full text is stored
                                            // whatever was spoken.
                                            database(contatto, testo, largeIcon);
                                            prov_gruppi = contatto + ": " + testo + " ";
                                            prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();
                                        } else {
                                            // Remaining case: the text carries the video or audio
                                            // marker, and like the voice form it loses its last
                                            // seven characters before speaking.
                                            String runtext = testo.substring(0, testo.length() - 7);
                                            if (!mute) {
                                                if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                    if (prefs.getBoolean("escludi gruppi", false)) {
                                                        if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    } else {
                                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        } else {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        }
                                                    }
                                                }
                                            }
                                            log("2 " + contatto + " " + testo);
                                            database(contatto, testo, largeIcon);
                                            prov_gruppi = contatto + ": " + testo + " ";
                                            prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();
                                        }

                                    }
                                }
                                /**
                                 *
                                 * I gruppi riferiti alle notifiche con la chiocciola (@) nel titolo.
                                 */
                                else if (contatto.contains("@")) {
                                    // Title form "sender @ group". Example "Bob @ Team" splits
                                    // into ["Bob ", " Team"]: split[1] loses its first character
                                    // ("Team") and split[0] its last ("Bob"). The code expects
                                    // exactly one space on each side of the "@"; any parts after a
                                    // second "@" are ignored.
                                    String[] split = contatto.split("@");
                                    split[1] = split[1].substring(1);
                                    split[0] = split[0].substring(0, split[0].length() - 1);
                                    // The split happened before this stripping, so split keeps
                                    // any counter suffix. Only contatto is shortened here.
                                    if ((contatto.toLowerCase().contains(getString(R.string.messaggi).toLowerCase()))) {
                                        int index1 = contatto.indexOf("(");
                                        int index2 = contatto.indexOf(")");
                                        String provx = contatto.substring(0, index1 - 1);
                                        String provy = contatto.substring(index2 + 1);
                                        contatto = provx + provy;
                                    }
                                    // Although the title has the sender and group shape, the
                                    // repeat check still uses the group history and the text
                                    // alone.
                                    if (!temp_gruppi.contains(testo)) {
                                        if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " " + "(0")) {
                                            // runtext here comes from the text, while the names
                                            // spoken come from the split title.
                                            String runtext = testo.substring(0, testo.length() - 7);
                                            if (!mute) {
                                                if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                    if (prefs.getBoolean("escludi gruppi", false)) {
                                                        // Exclusion in this branch is matched on the group
                                                        // part after the "@", not on the sender.
                                                        if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(split[1].toLowerCase()))) {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                // Sentence layout for "@" titles: resource, group, "
                                                                // . ", sender, " . ", then the shortened text. For
                                                                // "Bob @ Team" the group Team is spoken before Bob.
                                                                // The single dots differ from the " .. " used for
                                                                // other titles.
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0] + " . " + runtext;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                // The name-only form still names both group and
                                                                // sender.
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0];
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    } else {
                                                        // With the exclusion switch off, the same two "@"
                                                        // sentence forms are used without a list check.
                                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0] + " . " + runtext;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        } else {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0];
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        }
                                                    }
                                                }
                                            }
                                            log("4 " + split[1] + " " + split[0] + testo);
                                            // The group becomes the stored chat name and the
                                            // sender is prefixed to the message on its own line,
                                            // so "Bob @ Team" with text "hello" is stored under
                                            // "Team" as "Bob", a line break and "hello".
                                            database(split[1], split[0] + "\n" + testo, largeIcon);
                                            // The history entry starts with the sender rather than
                                            // the group; the repeat check still matches on the
                                            // text alone.
                                            prov_gruppi = split[0] + ": " + testo + " ";
                                            prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();

                                        } else if (!(testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " " + "(0")) && !(testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " " + "(0"))) {
                                            if (!mute) {
                                                if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                    if (prefs.getBoolean("escludi gruppi", false)) {
                                                        if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(split[1].toLowerCase()))) {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                // Plain-message form: the full text replaces runtext
                                                                // after the group and sender.
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0] + " . " + testo;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0];
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    } else {
                                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0] + " . " + testo;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        } else {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0];
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        }
                                                    }
                                                }
                                            }
                                            log("6 " + split[1] + " " + split[0] + " " + testo);
                                            database(split[1], split[0] + "\n" + testo, largeIcon);
                                            prov_gruppi = split[0] + ": " + testo + " ";
                                            prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();
                                        } else {
                                            // Video or audio marker: seven trailing characters are
                                            // dropped before speaking, as in the voice branch.
                                            String runtext = testo.substring(0, testo.length() - 7);
                                            if (!mute) {
                                                if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                    if (prefs.getBoolean("escludi gruppi", false)) {
                                                        if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(split[1].toLowerCase()))) {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0] + " . " + runtext;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0];
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    } else {
                                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0] + " . " + runtext;
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        } else {
                                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + split[1] + " . " + split[0];
                                                            if (!emoticons_group_key)
                                                                whatsapp = removeEmoji(whatsapp);
                                                            textToSpeeck(whatsapp);
                                                        }
                                                    }
                                                }
                                            }
                                            log("5 " + split[1] + " " + split[0] + testo);
                                            // Group and sender are stored the same way as in the
                                            // other two "@" kinds.
                                            database(split[1], split[0] + "\n" + testo, largeIcon);
                                            prov_gruppi = split[0] + ": " + testo + " ";
                                            prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();
                                        }
                                    }
                                }
                                /**
                                 *
                                 * I gruppi riferiti alle notifiche con i due punti(:).
                                 */
                                else if (contatto.contains(": ")) {
                                    // The title is trimmed before the colon test below, so whether
                                    // a colon survives decides between the group path and the
                                    // contact path.
                                    contatto = removeCharGroup(contatto);
                                    // A trimmed result never keeps a colon, so in the group path
                                    // the title is the untouched original. Example: "Team: Bob"
                                    // stays whole and is handled as a group, while "Bob: x"
                                    // becomes "Bob" and is handled as a contact.
                                    if ((contatto.contains(":"))) {
                                        if ((contatto.toLowerCase().contains(getString(R.string.messaggi).toLowerCase()))) {
                                            int index1 = contatto.indexOf("(");
                                            int index2 = contatto.indexOf(")");
                                            String provx = contatto.substring(0, index1 - 1);
                                            String provy = contatto.substring(index2 + 1);
                                            contatto = provx + provy;
                                        }
                                        // Group history check, with the same text-only matching as
                                        // the first branch.
                                        if (!temp_gruppi.contains(testo)) {
                                            // The three message kinds repeat here with the same
                                            // markers, the same seven-character cut and the same
                                            // group speech keys as in the first group branch.
                                            if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " " + "(0")) {
                                                String runtext = testo.substring(0, testo.length() - 7);
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                        if (prefs.getBoolean("escludi gruppi", false)) {
                                                            if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                                    if (!emoticons_group_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                    if (!emoticons_group_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("7 " + contatto + " " + testo);
                                                database(contatto, testo, largeIcon);
                                                prov_gruppi = contatto + ": " + testo + " ";
                                                prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();

                                            } else if (!(testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " " + "(0")) && !(testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " " + "(0"))) {
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                        if (prefs.getBoolean("escludi gruppi", false)) {
                                                            if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testo;
                                                                    if (!emoticons_group_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                    if (!emoticons_group_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testo;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("9 " + contatto + " " + testo);
                                                database(contatto, testo, largeIcon);
                                                prov_gruppi = contatto + ": " + testo + " ";
                                                prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();
                                                // Reads the history back right after apply(); the
                                                // in-memory update already shows the entry just
                                                // appended.
                                                log("22 " + prefs.getString("textgruppi", "textgruppi"));
                                            } else {
                                                String runtext = testo.substring(0, testo.length() - 7);
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio gruppi", true)) {
                                                        if (prefs.getBoolean("escludi gruppi", false)) {
                                                            if (!escludi_gruppi.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                                    if (!emoticons_group_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                    if (!emoticons_group_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + runtext;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;
                                                                if (!emoticons_group_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("8 " + contatto + " " + testo);
                                                database(contatto, testo, largeIcon);
                                                prov_gruppi = contatto + ": " + testo + " ";
                                                prefs.edit().putString("textgruppi", temp_gruppi + prov_gruppi).apply();
                                            }

                                        }
                                        /*   titolo senza i due punti: trattato come contatto
                                         *
                                         */
                                    } else {
                                        // Contact path: repeats are checked against textcontatti,
                                        // a history separate from the group one, so the same text
                                        // can be handled once as a group message and once as a
                                        // contact message.
                                        if (!temp_contatti.contains(testo)) {
                                            // Same parenthesis cut as in the group branches, done
                                            // here after the history check; the order does not
                                            // matter because the check uses only the text.
                                            if ((contatto.toLowerCase().contains(getString(R.string.messaggi).toLowerCase()))) {
                                                int index1 = contatto.indexOf("(");
                                                int index2 = contatto.indexOf(")");
                                                String provx = contatto.substring(0, index1 - 1);
                                                String provy = contatto.substring(index2 + 1);
                                                contatto = provx + provy;

                                            }
                                            if (testo.contains(": ")) {
                                                String[] split = testo.split(": ");
                                                if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " " + "(0")) {
                                                    String runtext = split[1].substring(0, split[1].length() - 7);
                                                    if (!mute) {
                                                        if (prefs.getBoolean("notifiche audio", true)) {
                                                            if (prefs.getBoolean("escludi contatti", false)) {
                                                                if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                    if (prefs.getBoolean("pronuncia testo", true)) {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    } else {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    }
                                                                }
                                                            } else {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    log("10 " + split[0] + " " + split[1]);
                                                    database(split[0], split[1], largeIcon);
                                                    prov_contatti = testo + " ";
                                                    prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();


                                                } else if (!(testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " " + "(0")) && !(testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " " + "(0"))) {
                                                    if (!mute) {
                                                        if (prefs.getBoolean("notifiche audio", true)) {
                                                            if (prefs.getBoolean("escludi contatti", false)) {
                                                                if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                    if (prefs.getBoolean("pronuncia testo", true)) {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + split[1];
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    } else {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    }
                                                                }
                                                            } else {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + split[1];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    log("12 " + split[0] + " " + split[1]);
                                                    database(split[0], split[1], largeIcon);
                                                    prov_contatti = testo + " ";
                                                    prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                                } else {
                                                    String runtext = split[1].substring(0, split[1].length() - 7);
                                                    if (!mute) {
                                                        if (prefs.getBoolean("notifiche audio", true)) {
                                                            if (prefs.getBoolean("escludi contatti", false)) {
                                                                if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                    if (prefs.getBoolean("pronuncia testo", true)) {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    } else {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    }
                                                                }
                                                            } else {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    log("11 " + split[0] + " " + split[1]);
                                                    database(split[0], split[1], largeIcon);
                                                    prov_contatti = testo + " ";
                                                    prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                                }
                                            } else {
                                                // Voice-message form for a contact: the same
                                                // seven-character cut, spoken after the
                                                // messaggio_contatto resource and the contact name.
                                                if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " " + "(0")) {
                                                    String runtext = testo.substring(0, testo.length() - 7);
                                                    if (!mute) {
                                                        // Contact speech uses its own keys, notifiche audio,
                                                        // escludi contatti and pronuncia testo, with the
                                                        // same defaults as the matching group keys.
                                                        if (prefs.getBoolean("notifiche audio", true)) {
                                                            if (prefs.getBoolean("escludi contatti", false)) {
                                                                // The contact name is matched against
                                                                // escludi_contatti, though it is still trimmed by
                                                                // escludi_gruppo first.
                                                                if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                    if (prefs.getBoolean("pronuncia testo", true)) {
                                                                        // Layout: the messaggio_contatto resource, a space,
                                                                        // the name, " .. " and the shortened text.
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                        // emoticons_contact_key governs contacts the way
                                                                        // emoticons_group_key governs groups.
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    } else {
                                                                        // Name-only contact form: the resource, a space and
                                                                        // the name.
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    }
                                                                }
                                                            } else {
                                                                // Exclusion switch off: the same two contact forms
                                                                // without a list check.
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    log("13 " + contatto + " " + testo);
                                                    // Stored under the contact name with the full text.
                                                    database(contatto, testo, largeIcon);
                                                    // Contact history entry "name: text "; like the
                                                    // group history, it is matched on the text alone.
                                                    prov_contatti = contatto + ": " + testo + " ";
                                                    prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();

                                                } else if (!(testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " " + "(0")) && !(testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " " + "(0"))) {
                                                    if (!mute) {
                                                        if (prefs.getBoolean("notifiche audio", true)) {
                                                            if (prefs.getBoolean("escludi contatti", false)) {
                                                                if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                    if (prefs.getBoolean("pronuncia testo", true)) {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testo;
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    } else {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    }
                                                                }
                                                            } else {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testo;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    log("15 " + contatto + " " + testo);
                                                    database(contatto, testo, largeIcon);
                                                    prov_contatti = contatto + ": " + testo + " ";
                                                    prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                                } else {
                                                    // Video or audio marker: the seven-character cut
                                                    // applies to contacts as well.
                                                    String runtext = testo.substring(0, testo.length() - 7);
                                                    if (!mute) {
                                                        if (prefs.getBoolean("notifiche audio", true)) {
                                                            if (prefs.getBoolean("escludi contatti", false)) {
                                                                if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                    if (prefs.getBoolean("pronuncia testo", true)) {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    } else {
                                                                        whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                        if (!emoticons_contact_key)
                                                                            whatsapp = removeEmoji(whatsapp);
                                                                        textToSpeeck(whatsapp);
                                                                    }
                                                                }
                                                            } else {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    log("14 " + contatto + " " + testo);
                                                    database(contatto, testo, largeIcon);
                                                    prov_contatti = contatto + ": " + testo + " ";
                                                    prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                                }
                                            }
                                        }
                                    }
                                }
                                /**
                                 *
                                 * I contatti sono riferiti alle notifiche senza la i due punti(:).
                                 */
                                else if (!contatto.contains("@") && !contatto.contains(":")) {
                                    // Same contact-history check as in the third branch.
                                    if (!temp_contatti.contains(testo)) {
                                        if ((contatto.toLowerCase().contains(getString(R.string.messaggi).toLowerCase()))) {
                                            int index1 = contatto.indexOf("(");
                                            int index2 = contatto.indexOf(")");
                                            String provx = contatto.substring(0, index1 - 1);
                                            String provy = contatto.substring(index2 + 1);
                                            contatto = provx + provy;

                                        }
                                        if (testo.contains(": ")) {
                                            String[] split = testo.split(": ");
                                            if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " " + "(0")) {
                                                String runtext = split[1].substring(0, split[1].length() - 7);
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio", true)) {
                                                        if (prefs.getBoolean("escludi contatti", false)) {
                                                            if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo", true)) {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("16 " + split[0] + " " + split[1]);
                                                database(split[0], split[1], largeIcon);
                                                prov_contatti = testo + " ";
                                                prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                            } else if (!(testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " " + "(0")) && !(testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " " + "(0"))) {
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio", true)) {
                                                        if (prefs.getBoolean("escludi contatti", false)) {
                                                            if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + split[1];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo", true)) {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + split[1];
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("18 " + split[0] + " " + split[1]);
                                                database(split[0], split[1], largeIcon);
                                                prov_contatti = testo + " ";
                                                prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                            } else {
                                                String runtext = split[1].substring(0, split[1].length() - 7);
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio", true)) {
                                                        if (prefs.getBoolean("escludi contatti", false)) {
                                                            if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo", true)) {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + split[0] + " .. " + runtext;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + split[0];
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("17 " + split[0] + " " + split[1]);
                                                database(split[0], split[1], largeIcon);
                                                prov_contatti = testo + " ";
                                                prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                            }
                                        } else {
                                            // Voice-message contact: spoken with runtext and
                                            // stored in full.
                                            if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " " + "(0")) {
                                                String runtext = testo.substring(0, testo.length() - 7);
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio", true)) {
                                                        if (prefs.getBoolean("escludi contatti", false)) {
                                                            if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo", true)) {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("19 " + contatto + " " + testo);
                                                // database() gets the title as the chat name; its
                                                // own colon split does not apply, since a title in
                                                // this branch has no colon.
                                                database(contatto, testo, largeIcon);
                                                prov_contatti = contatto + ": " + testo + " ";
                                                prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();

                                            } else if (!(testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " " + "(0")) && !(testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " " + "(0"))) {
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio", true)) {
                                                        if (prefs.getBoolean("escludi contatti", false)) {
                                                            if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testo;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo", true)) {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testo;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("21 " + contatto + " " + testo);
                                                database(contatto, testo, largeIcon);
                                                prov_contatti = contatto + ": " + testo + " ";
                                                prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                            } else {
                                                // Video or audio marker; the sentence uses the text
                                                // without its last seven characters.
                                                String runtext = testo.substring(0, testo.length() - 7);
                                                if (!mute) {
                                                    if (prefs.getBoolean("notifiche audio", true)) {
                                                        if (prefs.getBoolean("escludi contatti", false)) {
                                                            if (!escludi_contatti.toLowerCase().contains(escludi_gruppo(contatto.toLowerCase()))) {
                                                                if (prefs.getBoolean("pronuncia testo", true)) {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                } else {
                                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                    if (!emoticons_contact_key)
                                                                        whatsapp = removeEmoji(whatsapp);
                                                                    textToSpeeck(whatsapp);
                                                                }
                                                            }
                                                        } else {
                                                            if (prefs.getBoolean("pronuncia testo", true)) {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + runtext;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            } else {
                                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;
                                                                if (!emoticons_contact_key)
                                                                    whatsapp = removeEmoji(whatsapp);
                                                                textToSpeeck(whatsapp);
                                                            }
                                                        }
                                                    }
                                                }
                                                log("20 " + contatto + " " + testo);
                                                database(contatto, testo, largeIcon);
                                                // Last history append in the method; the next posted
                                                // notification reads it back through temp_contatti.
                                                prov_contatti = contatto + ": " + testo + " ";
                                                prefs.edit().putString("textcontatti", temp_contatti + prov_contatti).apply();
                                            }
                                        }

                                    }

                                }
                            } catch (Exception e) {
                                // notifiche con formato inatteso: ignorate
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Writes at error level under one fixed tag, so the numbered branch traces show in the log
     * even when lower levels are filtered out.
     */
    public void log(String str) {
          Log.e("tazza", str);
    }

    public String removeEmoji(String str) {

        // EmojiParser from the emoji-java library removes every emoji it recognises and leaves the
        // other characters in place.
        return EmojiParser.removeAllEmojis(str);
    }

    /**
     * Each call starts the Speech service with the sentence in the extra "call"; starting a
     * service that is already running delivers the new intent to the running instance instead of
     * creating a second one.
     */
    public void textToSpeeck(String str) {
        // From API 26 a background app must use startForegroundService, and the platform then
        // expects the started service to call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(this, Speech.class);
            i.putExtra("call", str);
            startForegroundService(i);
        } else {
            Intent i = new Intent(this, Speech.class);
            i.putExtra("call", str);
            // Below API 26 a plain startService is enough.
            startService(i);
        }
    }

    /**
     * True when the string has at least two characters and the first is an ASCII digit. Examples:
     * "2_Team" gives true, "5" gives false because it is too short, and "_5" gives false.
     */
    public boolean checkNumber(String str) {
        boolean isNumber = false;
        if (str.length() >= 2) {
            isNumber = str.substring(0, 1).matches("[0-9]");
        }
        return isNumber;
    }


    /**
     * Stores one message. It updates the badge, then, when usa_lista is on, derives a display name
     * and a table name from contact, saves the image as Base64 in preferences, inserts or updates
     * the chat row and its message table through DatabaseHelper, and sets update flags in
     * preferences. All shown callers run it inside their try, so an exception here ends handling
     * of that notification.
     */
    public void database(String contact, String text, Bitmap bitmap) {
        // key_badge defaults to true; with it off the badge count is left alone.
        if (prefs.getBoolean("key_badge", true)) {
            badge++;
            // Example: a stored badge of 4 becomes 5, which is saved and shown on the launcher
            // icon through ShortcutBadger.
            int badges = prefs.getInt("badge", 0) + badge;
            prefs.edit().putInt("badge", badges).apply();
            ShortcutBadger.applyCount(MyAccessibilityService.this, badges);
            // Resetting badge makes every call add exactly one to the stored count.
            badge = 0;
        }
        // From here two names diverge: nome keeps the readable name for the chat row and the
        // preference keys, while tabella is reduced to a table-safe identifier.
        String tabella = contact.trim();
        // With usa_lista off only the badge changes and nothing is stored.
        if (prefs.getBoolean("usa_lista", true)) {
            String stringtobyte = "";
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (bitmap != null) {
                    // PNG is lossless, so the quality argument 100 has no effect. With a null
                    // bitmap nothing is written and the encoded array has no bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                }
                byte[] imageBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into longer output; the string is compared
                // and stored exactly as produced.
                stringtobyte = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } catch (IllegalFormatConversionException ignored) {

            }
            // A leading left-to-right mark (U+200E) is removed once. An empty contact makes charAt
            // throw, and the exception reaches the caller's catch.
            char ch = tabella.charAt(0);
            if (ch == '\u200E') {
                tabella = tabella.substring(1);
            }
            long millisecond = System.currentTimeMillis();
            // nome is taken after the mark is removed but before emoji removal and sanitising, so
            // it keeps emojis, spaces and punctuation.
            String nome = tabella.trim();
            tabella = EmojiParser.removeAllEmojis(tabella);
            tabella = tabella.trim();

            // Every character outside ASCII letters, digits, underscore and colon becomes an
            // underscore, accented letters included. Example: "Team One!" becomes "Team_One_".
            // Colons survive, which lets the split below still find them.
            tabella = tabella.replaceAll("[^a-zA-Z0-9_:]", "_");
            // il nome della tabella non può iniziare con una cifra
            if (checkNumber(tabella)) {
                tabella = tabella.substring(1);
            }
            // A name made only of emojis and spaces is empty at this point and falls back to the
            // fixed table name abcde, so all such chats share one table.
            if (tabella.equals("")) {
                tabella = "abcde";
            }
            String messaggio = text;
            try {
                // A colon in the table name splits both names at their first colon and moves the
                // rest of the display name into the message. Example: nome "Team: Bob" gives nome
                // "Team", tabella "Team" from "Team:_Bob", and messaggio "Bob" followed by a line
                // break and the text.
                if (tabella.contains(":")) {
                    String[] split_nome = nome.split(":");
                    String[] split_tabella = tabella.split(":");
                    nome = split_nome[0].trim();
                    tabella = split_tabella[0].trim();
                    messaggio = split_nome[1].substring(1) + "\n" + text;
                    // Drops a leading U+200E from the shortened name; an empty first part makes
                    // charAt throw, which the catch below handles.
                    char ch1 = nome.charAt(0);
                    if (ch1 == '\u200E') {
                        nome = nome.substring(1);
                    }
                }
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                // When the display name has nothing after its colon, split_nome[1] throws after
                // nome and tabella were already shortened, so messaggio stays the original text.
                e.printStackTrace();
            }

            // The row id comes from the preference id_contact plus nome, default 0; no code in
            // this class writes that key.
            long id = prefs.getLong("id_contact" + nome, 0);
            // A new chat name creates the list row and its message table; a known one updates the
            // row and appends to the table.
            if (!databaseHelper.exists(nome)) {
                // Insert order: list row, then a list cursor refresh, then the table is created
                // before its first element is added.
                databaseHelper.insertData(nome, getDate(), messaggio, millisecond);
                customAdapter.changeCursor(databaseHelper.caricatutto());
                databaseHelper.createUserTable(tabella);
                databaseHelper.aggiungielemento(tabella, messaggio, getDate(), millisecond);
                // The adapter ends on the chat's message cursor, replacing the list cursor set
                // just above.
                customAdapter.changeCursor(databaseHelper.caricaelemento(tabella));
                // name_create_table plus nome maps the display name to its table, and stringtobyte
                // plus nome holds the Base64 image.
                prefs.edit().putString("name_create_table" + nome, tabella).apply();
                prefs.edit().putString("stringtobyte" + nome, stringtobyte).apply();
            } else {
                // The default value stringtobyte comes back when no image was saved. The saved
                // image is rewritten only when the new encoding differs, so a notification without
                // a large icon, which encodes no bytes, replaces a saved image.
                String stringtobyte_exists = prefs.getString("stringtobyte" + nome, "stringtobyte");
                if (stringtobyte_exists != null) {
                    if (!stringtobyte_exists.equals(stringtobyte)) {
                        prefs.edit().putString("stringtobyte" + nome, stringtobyte).apply();
                    }
                }
                // modifica updates the list row found by id with the new time and message; the
                // message is then appended to the chat's own table.
                databaseHelper.modifica(id, nome, getDate(), messaggio, millisecond);
                databaseHelper.aggiungielemento(tabella, messaggio, getDate(), millisecond);
                customAdapter.changeCursor(databaseHelper.caricaelemento(tabella));
            }
            // 0 means no first message yet, so the first stored timestamp is kept and later
            // messages do not overwrite it.
            if (prefs.getLong("first_message" + nome, 0) == 0) {
                prefs.edit().putLong("first_message" + nome, millisecond).apply();
            }
            // Timestamp of the latest message for this name, rewritten on every stored message.
            prefs.edit().putLong("millisecond" + nome, millisecond).apply();
            // Both flags are set true on every stored message; nothing in this class reads or
            // clears them.
            prefs.edit().putBoolean("update_contact", true).apply();
            prefs.edit().putBoolean("update_chat", true).apply();
        }
    }

    /**
     * Returns the title unchanged when the part before its last three characters has a colon,
     * otherwise that shorter part. Example: "Team: Bob" keeps a colon in "Team: " and comes back
     * whole, while "Bob: x" becomes "Bob". A string shorter than three characters makes substring
     * throw.
     */
    public static String removeCharGroup(String gruppo_originario) {
        boolean command = (gruppo_originario.substring(0, gruppo_originario.length() - 3).contains(":"));
        return (command) ? gruppo_originario : gruppo_originario.substring(0, gruppo_originario.length() - 3);
    }

    /**
     * Formats the current local time as 24-hour HH:mm, for example 14:05, with the default locale;
     * a new SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    public static String getDate() {
        SimpleDateFormat currentDate = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return currentDate.format(calendar.getTime());
    }

    /**
     * Stores txt under the empty preference key, with any text already stored there placed before
     * it on its own line. Example: stored "a" and txt "b" give "a", a line break and "b". The
     * local testo hides the static field of the same name, which is left untouched.
     */
    public void textview(String txt) {
        String testo = prefs.getString("", "");
        if (testo != null) {
            if (testo.length() > 0) {
                txt = testo + "\n" + txt;
            }
            prefs.edit().putString("", txt).apply();
        }
    }

    /**
     * When the name contains the messaggi resource, the resource length plus four characters are
     * cut from the end. For a 20-character name and an 8-character resource, the first 8
     * characters remain. A name shorter than that throws.
     */
    public String escludi_gruppo(String nome) {
        // The contains test is case-sensitive and uses the resource as written, while the callers
        // pass names already lowercased.
        if (nome.contains(getString(R.string.messaggi))) {
            nome = nome.substring(0, nome.length() - getString(R.string.messaggi).length() - 4);
        }
        return nome;
    }

    /**
     * With mutephone on (default true), mute takes the stored ismute value, default false; with it
     * off, mute keeps what verifica set.
     */
    public void verificaphone() {
        if (prefs.getBoolean("mutephone", true))
            mute = prefs.getBoolean("ismute", false);
    }

    /**
     * Decides mute for the current notification. With the mute preference on (default true),
     * silent and vibrate ringer modes set mute and stop there, while normal mode clears it and
     * lets verificaphone override; with the preference off, mute is cleared and verificaphone
     * decides.
     */
    public void verifica() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (prefs.getBoolean("mute", true)) {
            // Each of the three ringer modes is handled below; in silent and vibrate modes ismute
            // is never consulted.
            int audio_state = am.getRingerMode();
            switch (audio_state) {
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                    mute = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL: {
                    mute = false;
                    verificaphone();
                }
                break;
            }
        } else {
            mute = false;
            verificaphone();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        if (sbn.getPackageName().equals("com.whatsapp")) {
            prefs.edit().putString("textgruppi", "textgruppi").apply();
            prefs.edit().putString("textcontatti", "textcontatti").apply();

            // The prov_ fields are cleared as well; the histories in preferences are what the next
            // posted notification reads.
            prov_gruppi = "";
            prov_contatti = "";
        }
    }

    /**
     * Inner receiver, so it can call the service's showNotification and stopForeground directly.
     * It reads the command extra: creanotifica shows the ongoing notification, cancellanotifica
     * removes it, list answers with a broadcast on a second action, and other values are ignored.
     */
    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Objects.equals tolerates a missing command extra, which then matches none of the
            // three values.
            if (Objects.equals(intent.getStringExtra("command"), "creanotifica")) {
                showNotification();

            } else if (Objects.equals(intent.getStringExtra("command"), "cancellanotifica")) {
                // stopForeground(true) removes the ongoing notification and leaves foreground
                // state; the listener itself keeps running and receiving notifications.
                stopForeground(true);
            } else if (Objects.equals(intent.getStringExtra("command"), "list")) {
                // The reply goes out on a different action from the one this receiver listens to,
                // so it does not come back here; its notification_event extra carries canc.
                Intent i = new Intent("com.evvitro.voicewhatsapp.NOTIFICATION_LISTENER_SERVICE");
                i.putExtra("notification_event", "canc");
                sendBroadcast(i);
            }
        }
    }

}

/*
 * Fills each list row from a cursor of contact summaries. The name, message text and row id come
 * straight from the cursor. The avatar and the date label come from default shared preferences,
 * keyed by that name. The avatar is a Base64 string stored under "stringtobyte" plus the name, and
 * it falls back to a stock user drawable. The date label compares a stored millisecond time,
 * formatted as dd/MM/yy, against today and yesterday.
 */
package com.evvitro.voicenotifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Expects cursor columns in table order: 0 _id, 1 contact name, 2 time text, 3 message text, as
 * fetchContactsByName and caricatutto return them.
 */
class CustomCursorAdapter extends CursorAdapter {

    /**
     * Default shared preferences, read once per bound row for the avatar and last-time entries
     * keyed by contact name.
     */
    private SharedPreferences prefs;

    CustomCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the row without attaching it to the parent, as list adapters require;
        // CursorAdapter then calls bindView to fill it.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.singolo_elemento, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView tvName = view.findViewById(R.id.tv_person_name);

        // Extract properties from cursor

        tvName.setText(cursor.getString(1));
        Log.e("qwe", tvName.getText() + " cacca");
        String  name = tvName.getText().toString();
        ImageView image = view.findViewById(R.id.image);
        image.setTag(name);
       // The default "stringtobyte" marks a missing entry; both it and an empty string fall
       // through to the stock user drawable.
       String data =  prefs.getString("stringtobyte"+name, "stringtobyte");
         if ((!data.equals("")) && ! data.equals("stringtobyte")) {
             try {
                 // Turns the stored Base64 text back into encoded image bytes, which BitmapFactory
                 // then decodes into a bitmap.
                 byte[] imagec = Base64.decode(data, Base64.DEFAULT);
                 Bitmap btm = BitmapFactory.decodeByteArray(imagec, 0, imagec.length);
                 image.setImageBitmap(btm);
             }catch (IllegalFormatConversionException e){
                 image.setImageResource(R.drawable.user);
             }
         }else  {
             image.setImageResource(R.drawable.user);
         }

        // A name with no stored time gives 0, which formats as a date far in the past, so the row
        // shows that plain date rather than today's time or yesterday.
        final long millisecond = prefs.getLong("millisecond"+name,0);

        TextView ora = view.findViewById(R.id.ora);
try {
    // Both sides are dd/MM/yy strings, so only the calendar day counts. A time stored earlier
    // today matches oggi(0) and shows the cursor's time text. One from yesterday matches oggi(-1)
    // and shows the localized "yesterday" string. Anything older shows the date itself.
    if (getDate(millisecond).equals(oggi(0))) {
        ora.setText(cursor.getString(2));
    } else {
        if (getDate(millisecond).equals(oggi(-1))) {
            ora.setText(context.getString(R.string.ieri));
        } else {
            ora.setText(getDate(millisecond));
        }
    }


} catch (IllegalFormatException s){
    s.printStackTrace();
    Toast.makeText(context,"error",Toast.LENGTH_LONG).show();
}

        TextView txt = view.findViewById(R.id.txt);
        txt.setText(cursor.getString(3));

        TextView stato = view.findViewById(R.id.record_id);
        stato.setText(cursor.getString(0));

    }
    /**
     * Formats a millisecond timestamp as dd/MM/yy in the default locale and time zone, building a
     * new formatter on each call.
     */
    private static String getDate(long milliSeconds) {

        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy",
                Locale.getDefault());


        return formatter.format(milliSeconds);
    }
    /**
     * Returns the date that lies the given number of days from now, as dd/MM/yy: 0 gives today and
     * -1 gives yesterday. GregorianCalendar.add rolls across month and year ends, so on 1 March an
     * argument of -1 gives the last day of February.
     */
    private String oggi(int days) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatdd = new SimpleDateFormat("dd/MM/yy",
                Locale.getDefault());
        GregorianCalendar gcal = new GregorianCalendar();

        gcal.add(GregorianCalendar.DATE, days);
        return formatdd.format(gcal.getTime());
    }
}

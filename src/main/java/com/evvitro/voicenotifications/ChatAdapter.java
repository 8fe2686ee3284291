/*
 * Shows a contact's chat messages from a database cursor in a RecyclerView, where columns 0 to 3
 * hold the record id, text, date string and a timestamp in milliseconds. Each row shows a day
 * separator only when its calendar day differs from the row before it. A long press starts an
 * action mode for multi-select, and three structures track the selection: record ids, adapter
 * positions, and ids used for row backgrounds. Deleting removes the records through DatabaseHelper
 * and swaps in a new ChatAdapter on a fresh cursor, stored in Main2Activity.customAdapter. If the
 * last row was among those deleted, it also refreshes the contact's stored last message and a
 * preference flag.
 */
package com.evvitro.voicenotifications;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    /**
     * Selected rows keyed by database record id (cast to int); its size is the selection count and
     * its keys are what deletion removes.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private RecyclerView mRecyclerV;
    private Context mContext;
    private Cursor mCursor;
    private boolean multiSelect = false;
    private int lastItem = 0;
    /**
     * Record ids whose rows are painted with the selection color; update() reads it so recycled
     * views keep the right background.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    /**
     * contact_database is the name of the table holding this contact's messages, read from
     * preferences in the constructor.
     */
    private String contact, contact_database;
    private ActionMode Mode;
    private SharedPreferences prefs;
    /**
     * Set during deletion when the highest adapter position was selected, and consumed once by
     * lastMessage().
     */
    private boolean islast = false;
    /**
     * Selected rows keyed by adapter position, used only to tell whether the last row was
     * selected.
     */
    private SparseBooleanArray selectposition;
    ProgressDialog progressDialog;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        TextView id, message_text, message_date, time, separator;
        LinearLayout separator_layout;
        ProgressBar progressBar;

        ViewHolder(View view) {
        super(view);
        layout = view;
        this.id = layout.findViewById(R.id.id);
        this.time = layout.findViewById(R.id.timemillisecond);
        this.message_text = layout.findViewById(R.id.message_text);
        this.message_date = layout.findViewById(R.id.message_date);
        this.separator_layout = layout.findViewById(R.id.separator_layout);
        this.separator = layout.findViewById(R.id.separator);
    }

    /**
     * Takes an Integer so that remove(Object) drops the id by value instead of by list index.
     * Outside multi-select mode it does nothing.
     */
    void selectItem(Integer id) {
        if (multiSelect) {if (selectedItems.contains(id)) {
            selectedItems.remove(id);layout.setBackgroundColor(mContext.getResources().getColor(R.color.transparente));}
        else {selectedItems.add(id);layout.setBackgroundColor(mContext.getResources().getColor(R.color.opacity));}}}
        /**
         * Recolors a freshly bound row from selectedItems alone, with no toggling.
         */
        void update(Integer id) {
        if (selectedItems.contains(id)) {
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.opacity));
        } else {
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.transparente));
        }
    }
    }

    public ChatAdapter(Context context, Cursor cursor, RecyclerView recyclerView, String contact) {
        mCursor = cursor;
        mContext = context;
        mRecyclerV = recyclerView;
        mSelectedItemsIds = new SparseBooleanArray();
        selectposition = new SparseBooleanArray();
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        databaseHelper = new DatabaseHelper(mContext);
        this.contact = contact;
        // Falls back to the literal "name_create_table" when no table name is stored under
        // "name_create_table" plus the contact.
        contact_database = prefs.getString("name_create_table" + this.contact, "name_create_table");
    }

    /**
     * Both methods only notify the view; item count still comes from mCursor, so the cursor must
     * already reflect the change.
     */
    public void add(int position) {
        notifyItemInserted(position);
    }

    public void remove(int position) {
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public ChatAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat, parent, false);
        ViewHolder viewHolder = new ViewHolder(layoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ChatAdapter.ViewHolder holder, final int position) {
        // All reads of the current row happen before the cursor is moved to the previous row
        // further down.
        mCursor.moveToPosition(position);
        holder.id.setText(mCursor.getString(0));
        holder.update(Integer.valueOf(holder.id.getText().toString()));
        holder.message_text.setText(mCursor.getString(1));
        holder.message_date.setText(mCursor.getString(2));
        holder.time.setText(mCursor.getString(3));
        // The timestamp column must hold a plain number, or parseLong throws
        // NumberFormatException.
        long timemillisecond = Long.parseLong(holder.time.getText().toString());
        // Zero marks "no previous row", which makes the first row always show its separator.
        long previousTimestamp = 0;
        holder.message_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multiSelect) {
                    holder.message_text.setMovementMethod(null);
                    long id = Long.parseLong(holder.id.getText().toString());
                    toggleSelection((int) id);
                    toggleSelectionPosition(position);
                    // Deselecting the last item ends the action mode, and onDestroyActionMode then
                    // clears all selection state.
                    if (getSelectedCount() == 0) {
                        Mode.setTitle("");
                        Mode.finish();
                    }
                    holder.selectItem((int) id);
                    lastItem = position;
                    Mode.setTitle(getSelectedCount() + " " + mContext.getString(R.string.selezionati));
                }
            }
        });
        holder.message_text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AppCompatActivity activity = (AppCompatActivity) view.getContext();
                if (!multiSelect) {
                    // onCreateActionMode sets multiSelect to true, so the selectItem call below
                    // paints the row.
                    activity.startSupportActionMode(actionModeCallbacks);
                }
                long id = Long.parseLong(holder.id.getText().toString());
                toggleSelection((int) id);
                toggleSelectionPosition(position);
                holder.selectItem((int) id);
                lastItem = position;
                // Mode is only assigned in onPrepareActionMode, so this title update relies on the
                // mode having been prepared.
                Mode.setTitle(getSelectedCount() + " " + mContext.getString(R.string.selezionati));
                return true;
            }
        });
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AppCompatActivity activity = (AppCompatActivity) view.getContext();
                if (!multiSelect) {
                    activity.startSupportActionMode(actionModeCallbacks);
                }
                long id = Long.parseLong(holder.id.getText().toString());
                toggleSelection((int) id);
                toggleSelectionPosition(position);
                holder.selectItem((int) id);
                lastItem = position;
                Mode.setTitle(getSelectedCount() + " " + mContext.getString(R.string.selezionati));
                return true;
            }
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = Long.parseLong(holder.id.getText().toString());
                if (multiSelect) {
                    toggleSelection((int) id);
                    toggleSelectionPosition(position);
                    if (getSelectedCount() == 0) {
                        Mode.setTitle("");
                        Mode.finish();
                    }
                    holder.selectItem((int) id);
                    lastItem = position;
                    Mode.setTitle(getSelectedCount() + " " + mContext.getString(R.string.selezionati));
                }
            }
        });
        // Reads the previous row's timestamp from column 3. The name lookup resolves back to that
        // index, and the cursor is left on the previous row.
        if (position > 0) {
            mCursor.moveToPosition(position - 1);
            int cursorColumnIndexTime = mCursor.getColumnIndex(mCursor.getColumnName(3));
            previousTimestamp = Long.parseLong(mCursor.getString(cursorColumnIndexTime));
        }

         setTimeTextVisibility(timemillisecond, previousTimestamp, holder.separator);
    }

    /**
     * Example: rows stamped day one 10:00, day one 12:00 and day two 09:00 show separators on the
     * first and third rows and hide it on the second. A visible label reads as today or yesterday
     * when the formatted date matches, and otherwise shows the date itself.
     */
    private void setTimeTextVisibility(long currentTimestamp, long previousTimestamp, TextView separator) {
        if (previousTimestamp == 0) {
            separator.setVisibility(View.VISIBLE);
            if(getDate(currentTimestamp).equals(oggi(0))){
                separator.setText(mContext.getString(R.string.oggi));
            } else if (getDate(currentTimestamp).equals(oggi(-1))) {
                separator.setText(mContext.getString(R.string.ieri));
            } else {
                separator.setText(getDate(currentTimestamp));
            }
        } else {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar previousCalendar = Calendar.getInstance();
            currentCalendar.setTimeInMillis(currentTimestamp);
            previousCalendar.setTimeInMillis(previousTimestamp);
            // Compares year, month and day in the default time zone, so two messages 23:59 and
            // 00:01 apart count as different days.
            boolean yearEqual = currentCalendar.get(Calendar.YEAR) == previousCalendar.get(Calendar.YEAR);
            boolean monthEqual = currentCalendar.get(Calendar.MONTH) == previousCalendar.get(Calendar.MONTH);
            boolean dayEqual = currentCalendar.get(Calendar.DAY_OF_MONTH) == previousCalendar.get(Calendar.DAY_OF_MONTH);
            boolean dateEqual = yearEqual && monthEqual && dayEqual;
            if (!dateEqual) {
                separator.setVisibility(View.VISIBLE);
                if(getDate(currentTimestamp).equals(oggi(0))){
            separator.setText(mContext.getString(R.string.oggi));
        } else if (getDate(currentTimestamp).equals(oggi(-1))) {
                    separator.setText(mContext.getString(R.string.ieri));
                } else {
                separator.setText(getDate(currentTimestamp));
                }
            } else {
                separator.setVisibility(View.GONE);
                separator.setText("");
            }
        }
    }

    private void progressbar() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Eliminazione in corso...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void elimina(RecyclerView mRecyclerV) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        int cancella;
        // With three selected the title is the plural string followed by " (3)"; at one or fewer
        // the singular strings replace both title and message.
        String msg = mContext.getString(R.string.elimina_piu_mess)+" ("+getSelectedCount()+")";
        String msg1 =mContext.getString(R.string.elimina_piu_messaggio);
        cancella = getSelectedCount();
        if (cancella <= 1) {
            msg = mContext.getString(R.string.elimina_mess);
            msg1 =mContext.getString(R.string.elimina_messaggio);
        }
        builder.setTitle(msg);
        builder.setMessage(msg1).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                progressbar();
                SparseBooleanArray selectedItems = getSelectedIds();
                // Keys are record ids; only entries still marked true are deleted from the
                // contact's table.
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    if (selectedItems.valueAt(i)) {
                        databaseHelper.eliminarecord(selectedItems.keyAt(i), contact_database);
                    }
                }
                notifyItemRemoved(lastItem);
                notifyItemRangeChanged(lastItem, getItemCount());
                if (mRecyclerV.getAdapter() != null) {
                    // getItemCount still counts the old cursor here, so this checks whether the
                    // old last position was selected.
                    islast = selectposition.get(getItemCount() - 1);
                }
                Parcelable recyclerViewState;
                recyclerViewState = Objects.requireNonNull(mRecyclerV.getLayoutManager()).onSaveInstanceState();
                mRecyclerV.getLayoutManager().onRestoreInstanceState(recyclerViewState);

                Cursor cursor = databaseHelper.caricaelemento(contact_database);
                // The list is refreshed by replacing the adapter rather than requerying this one,
                // and the new instance becomes the shared Main2Activity.customAdapter.
                Main2Activity.customAdapter = new ChatAdapter(mContext, cursor, mRecyclerV, contact);
                mRecyclerV.setAdapter(Main2Activity.customAdapter);
                // The old cursor is closed only after the replacement adapter is installed.
                mCursor.close();
                notifyDataSetChanged();
                Mode.finish();
                lastMessage();
                // Keeps the spinner up for one second, posted on the calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 1000);
 }
        }).setNegativeButton(mContext.getString(R.string.annulla), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    private void toast(String toast){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Toast toast1 = Toast.makeText(mContext, toast, Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();

            }
        },  200);
    }

    /**
     * Runs after the next layout pass, so the item count it reads belongs to the replacement
     * adapter. With no rows left it stores today's date, an empty message and the current time for
     * the contact. Otherwise it stores the table's highest time, message and millisecond values
     * and saves that millisecond value in preferences.
     */
    private void lastMessage() {
        mRecyclerV.post(new Runnable() {
            @Override
            public void run() {
                if (islast) {
                    long currentTimeMillis = System.currentTimeMillis();
                    islast = false;
                    int k = Main2Activity.customAdapter.getItemCount();
                    long id = prefs.getLong("id_contact" + contact, 0);

                    if (k == 0) {
                        databaseHelper.modifica(id, contact, getDate(currentTimeMillis), "", currentTimeMillis);
                    } else {
                        String highestOra = databaseHelper.getHighestOra(contact_database);
                        long highestMillisecond = databaseHelper.getHighestMillisecond(contact_database);
                        String highestMessage = databaseHelper.getHighestMessage(contact_database);
                        databaseHelper.modifica(id, contact, highestOra, highestMessage, highestMillisecond);
                        prefs.edit().putLong("millisecond" + contact, highestMillisecond).apply();
                    }
                    // Flags in preferences that the contact summary has changed.
                    prefs.edit().putBoolean("update_contact", true).apply();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    public static String getDate1(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return formatter.format(calendar.getTime());
    }

    private static String getDate(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        return formatter.format(milliSeconds);
    }

   /**
    * Formats today shifted by num days in the same pattern as getDate, so oggi(0) is today and
    * oggi(-1) is yesterday, compared as strings.
    */
   private String oggi(int num){
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
       GregorianCalendar calendar = new GregorianCalendar();
       calendar.add(Calendar.DATE, num);
     return   formatter.format(calendar.getTime());
    }

    /**
     * Flips the position's entry, deleting it instead of storing false so that only selected
     * positions remain.
     */
    private void toggleSelectionPosition(int position) {
        selectViewPosition(position, !selectposition.get(position));
    }

    private void selectViewPosition(int position, boolean value) {
        if (value) {
            selectposition.put(position, value);
        } else {
            selectposition.delete(position);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void removeSelectionPosition() {
        selectposition = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Same toggle keyed by record id; every toggle rebinds all rows through selectView.
     */
    private void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    @SuppressLint("NotifyDataSetChanged")
    private void removeSelection() {
        // Replaces the array instead of clearing it, so a reference returned earlier by
        // getSelectedIds keeps the old contents.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectView(int position, boolean value) {
        if (value) mSelectedItemsIds.put(position, value);
        else mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    private int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    private SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy.
        return mSelectedItemsIds;
    }

    /**
     * Drives multi-select: creating the mode turns selection on and resets lastItem, the delete
     * item opens the confirmation dialog, and destroying the mode clears every selection
     * structure.
     */
    private ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_chat, menu);
            multiSelect = true;
            lastItem = 0;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Stored here because the click handlers need the current mode to set its title and
            // finish it.
            Mode = mode;
            return true;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.delete:
                    elimina(mRecyclerV);
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing multiSelect first makes later taps plain clicks again.
            multiSelect = false;
            selectedItems.clear();
            removeSelection();
            removeSelectionPosition();
            notifyDataSetChanged();
        }
    };
}

/*
 * Wraps one SQLite database holding two kinds of table. A summary table keeps one row per contact
 * with name, time text, message text and a millisecond value. Per-contact chat tables are created
 * at runtime with name, time text and millisecond columns. The constructor opens the database
 * through an inner SQLiteOpenHelper, which creates the summary table on first use and drops and
 * recreates it when the version changes. Callers insert, update and search summary rows, and they
 * create, fill, copy, read and drop chat tables by name. Every table name received from a caller
 * is passed through quoteIdentifier before it goes into SQL text.
 */
package com.evvitro.voicenotifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

class DatabaseHelper {

    /**
     * Default shared preferences; insertData stores each new summary row id here under
     * "id_contact" plus the contact name.
     */
    private SharedPreferences prefs;

    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase database;

    private static final String DATABASE_NAME = "whatsapp.db";

    public Context context;



    private static final String TAG = "DatabaseHelper";

    private static final String TABLE_NAME = "whatsapp";
    private static final String TABLE_CHAT = "chat_table";


    /**
     * Column names of the summary table, matching the CREATE statement in onCreate.
     */
    private static final String WHATSAPP_NOME = "contatto";
    private static final String WHATSAPP_ORA = "ora";
    private static final String WHATSAPP_TXT = "txt";
    private static final String WHATSAPP_MILLISECOND = "timemillisecond";
    private static final String WHATSAPP_ID = "_id";


    /**
     * Column names shared by each chat table that createUserTable builds.
     */
    private static final String CHAT_NOME = "chat_nome";
    private static final String CHAT_ORA = "chat_ora";
    private static final String CHAT_MILLISECOND = "chat_timemillisecond";
    private static final String CHAT_ID = "_id";

    private class DatabaseOpenHelper extends SQLiteOpenHelper {
        DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
           // Only the summary table is created here; chat tables are made later by
           // createUserTable, one per name.
           db.execSQL("CREATE TABLE whatsapp( _id INTEGER PRIMARY KEY, contatto TEXT, ora TEXT, txt TEXT, timemillisecond TEXT )");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all summary rows, because the table is dropped before it
            // is recreated.
            db.execSQL("DROP TABLE IF EXISTS whatsapp");
            onCreate(db);
        }
    }

    DatabaseHelper(Context aContext) {
        prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(aContext);
        database = databaseOpenHelper.getWritableDatabase();
        database = databaseOpenHelper.getReadableDatabase();
        this.context = aContext;



    }

    public void close() {
        database.close();
    }




    /**
     * Counts the rows of the summary table only.
     */
    public long getCount(){
        return DatabaseUtils.queryNumEntries(database, TABLE_NAME);}


    /**
     * Reads column index 1 of the last row returned by a select with no ordering; in a chat table
     * that column is chat_nome. An empty table gives an empty string.
     */
    public String getHighestMessage(String table) {

        String selectQuery = "SELECT  * FROM " + quoteIdentifier(table);
        Cursor cursor = database.rawQuery(selectQuery ,null);

        String s= "";

            if (cursor.moveToLast()) {
                s = (cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1))));
            }


        cursor.close();

        return s;



    }

    /**
     * Reads column index 2 of the last row returned, which in a chat table is chat_ora; an empty
     * table gives an empty string.
     */
    public String getHighestOra(String table) {

        String selectQuery = "SELECT  * FROM " + quoteIdentifier(table);
        Cursor cursor = database.rawQuery(selectQuery ,null);

        String s= "";

        if (cursor.moveToLast()) {
            s = (cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2))));
        }


        cursor.close();

        return s;



    }

    /**
     * Reads column index 3 of the last row returned as a long, which in a chat table is
     * chat_timemillisecond; an empty table gives 0.
     */
    public long getHighestMillisecond(String table) {

        String selectQuery = "SELECT  * FROM " + quoteIdentifier(table);
        Cursor cursor = database.rawQuery(selectQuery ,null);

        long s= 0;

        if (cursor.moveToLast()) {
            s = (cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(3))));
        }


        cursor.close();

        return s;



    }

    // Delete every row of the chat table, each by its own id
    void deleteAllItem(String chattable) {
        String selectQuery = "select * from " + quoteIdentifier(chattable);

        Cursor cursor = database.rawQuery(selectQuery, null);

        // Each row's id is read from the open cursor and deleted through a bound argument. On an
        // empty table, isAfterLast is already true, so the loop body never runs.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String whereClause = DatabaseHelper.CHAT_ID + "=?";
            String[] whereArgs = new String[] { cursor.getString(cursor.getColumnIndex(DatabaseHelper.CHAT_ID)) };
            database.delete(quoteIdentifier(chattable),  whereClause, whereArgs);
        }


        cursor.close();

    }

    /**
     * Inserts a summary row and stores the id that insert returns under "id_contact" plus the
     * name. That id is -1 when the insert fails, and a later insert for the same name overwrites
     * the stored id.
     */
    void insertData(final String nome, final String ora, String txt, long millisecond) {
        final ContentValues values = new ContentValues();
        values.put(WHATSAPP_NOME, nome);
        values.put(WHATSAPP_ORA, ora);
        values.put(WHATSAPP_TXT, txt);
        values.put(WHATSAPP_MILLISECOND, millisecond);

         long id = (database.insert(TABLE_NAME, null, values));
        prefs.edit().putLong("id_contact"+nome, id).apply();
    }

    boolean modifica(long rowId, final String nome, final String ora, String txt, long millisecond) {
        final ContentValues values = new ContentValues();
        values.put(WHATSAPP_NOME, nome);
        values.put(WHATSAPP_ORA, ora);
        values.put(WHATSAPP_TXT, txt);
        values.put(WHATSAPP_MILLISECOND, millisecond);
        // rowId is a long concatenated into the where clause, so it carries only digits; the
        // method returns true when at least one row changed.
        return database.update(TABLE_NAME, values, WHATSAPP_ID + "=" + rowId, null) > 0;
    }

    /**
     * Changes only the message text of one summary row, leaving its name, time and millisecond
     * value as they were.
     */
    boolean modificaLastMessage(long rowId, String txt) {
        final ContentValues values = new ContentValues();

        values.put(WHATSAPP_TXT, txt);

        return database.update(TABLE_NAME, values, WHATSAPP_ID + "=" + rowId, null) > 0;
    }
    /**
     * Changes only the time text of one row in the named chat table.
     */
    public boolean modificarecord(long rowId, String ora, String tablechat) {
        final ContentValues values = new ContentValues();

        values.put(CHAT_ORA, ora);

        return database.update(quoteIdentifier(tablechat), values, CHAT_ID + "=" + rowId, null) > 0;
    }

    boolean exists(String nome) {
        String[] projection = { WHATSAPP_NOME};
        String selection =  WHATSAPP_NOME + " =?";
        String[] selectionArgs = { nome };


        // The limit of "1" stops at the first match, so the count is 0 or 1. The match is exact
        // and case-sensitive under SQLite's default collation.
        Cursor cursor = database.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null, "1");

        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }


   void eliminarecord(int rowId, String chattable){
       String whereClause = CHAT_ID + "=?";
       String[] whereArgs = new String[] { rowId + ""};
       database.delete(quoteIdentifier(chattable), whereClause, whereArgs);
   }

   void cancella(int key){
       String whereClause = WHATSAPP_ID + "=?";
       String[] whereArgs = new String[] { key + ""};
       database.delete(TABLE_NAME, whereClause, whereArgs);
   }

    /**
     * Moves a chat table's rows to a new name. createUserTable first drops any table already
     * called newName. The rows are then copied column by column in position order, and the old
     * table is dropped last.
     */
    public void copia(String newName, String oldName){
        createUserTable(newName);
        String query = "INSERT INTO " + quoteIdentifier(newName) + " SELECT * FROM " + quoteIdentifier(oldName);
        database.execSQL(query);
        eliminatable(oldName);
    }


    /**
     * Returns a cursor positioned on the first row of chat_table, or null when it has no rows; a
     * non-null result stays open for the caller to close.
     */
    public Cursor getAllData(){

        Cursor res = database.rawQuery("SELECT * FROM " + TABLE_CHAT, null);


        if(res == null){
            return null;
        }

        if(!res.moveToFirst()) {
            res.close();
            return null;
        }


        return res;
    }

    /**
     * Empty or null input lists every summary row, newest millisecond first. Any other input
     * returns distinct rows whose name contains it anywhere, matched by LIKE without regard to
     * ASCII case, in name order. A % or _ in the input acts as a wildcard. The millisecond column
     * is TEXT, so ordering compares digit strings; values of equal length, such as current epoch
     * times, still sort numerically.
     */
    Cursor fetchContactsByName(String inputText) throws SQLException {

        Cursor mCursor;



        if (inputText == null || inputText.length ()  == 0)  {
            mCursor = database.query(TABLE_NAME, new String[] {
                            WHATSAPP_ID, WHATSAPP_NOME, WHATSAPP_ORA, WHATSAPP_TXT, WHATSAPP_MILLISECOND},
                    null,
                    null,
                    null,
                    null,
                    WHATSAPP_MILLISECOND + " COLLATE NOCASE DESC;",
                    null);

        }
        else {
            mCursor = database.query(true, TABLE_NAME, new String[] {
                            WHATSAPP_ID, WHATSAPP_NOME, WHATSAPP_ORA, WHATSAPP_TXT, WHATSAPP_MILLISECOND
                    },
                    WHATSAPP_NOME + " like ?",
                    new String[] { "%" + inputText + "%" },
                    null,
                    null,
                    WHATSAPP_NOME + " COLLATE NOCASE ASC;",
                    null);
        }
        // The cursor is returned positioned on its first row, so callers can read it without
        // moving it first; the caller owns it and closes it.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }




    /**
     * Appends a row to a chat table; SQLite assigns _id as the next integer primary key.
     */
    void aggiungielemento(String table,final String nome, final String ora, long millisecond) {
        final ContentValues values = new ContentValues();
        values.put(CHAT_NOME, nome);
        values.put(CHAT_ORA, ora);
        values.put(CHAT_MILLISECOND, millisecond);
        database.insert(quoteIdentifier(table), null, values);

    }


    /**
     * Passes the name as a bound argument against sqlite_master, so it needs no quoting; the
     * comparison with tbl_name is exact.
     */
    boolean isTableExists(String tableName) {
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

        try (Cursor cursor = database.rawQuery(query, new String[] { tableName })) {
            if(cursor!=null) {
                return cursor.getCount() > 0;
            }

            return false;
        }

    }


    /**
     * Selects every column of a chat table. A failing query, such as one on a table that does not
     * exist, is printed and yields null instead of a cursor.
     */
    Cursor caricaelemento(String table){
        Cursor cursor;
        try {

            cursor = database.query(quoteIdentifier(table), null, null, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }

        } catch (SQLException e)
        {
            e.printStackTrace();
            cursor = null;
        }

        return  cursor;
    }

    /**
     * Loads every summary row with all columns in table order, newest millisecond first, using the
     * same text ordering as fetchContactsByName.
     */
    Cursor caricatutto() {
        Cursor cursor;
        cursor = database.query(TABLE_NAME, null, null, null, null, null, WHATSAPP_MILLISECOND + " COLLATE NOCASE DESC", null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return  cursor;
    }

  /**
   * An SQLException, such as one for a missing table, is swallowed, so the drop then has no
   * effect.
   */
  void eliminatable(String table) {
        String sql = "drop table " + quoteIdentifier(table);
      try {
          database.execSQL(sql);
      }catch (SQLException s){

      }
    }

    /**
     * Collects every table name and closes that cursor before any drop, so the schema is not
     * changed while it is still being read. The summary table and chat_table keep their structure
     * and are only emptied.
     */
    public void deleteAllTable(){
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        List<String> myItems = new ArrayList<>();
        // looping through all rows and adding to list
        while (c.moveToNext()) {
            myItems.add(c.getString(0));
        }
        c.close();
        // drop every table except the two main ones, which are emptied instead
        for (String name : myItems) {
            if (!name.equals(TABLE_NAME) && !name.equals(TABLE_CHAT)) {
                String dropQuery = "DROP TABLE IF EXISTS " + quoteIdentifier(name) ;
                database.execSQL(dropQuery);
            }
        }
        eliminatutto();

    }

  /**
   * Removes every row from both main tables but leaves the tables in place.
   */
  private void eliminatutto(){
      database.execSQL("delete from " + TABLE_NAME);
      database.execSQL("delete from " + TABLE_CHAT);
  }

    /**
     * Drops any existing table of that name first, so its rows are lost. SQL errors from either
     * statement are swallowed, and the method returns normally either way.
     */
    void createUserTable(String tablename) {
        String DATABASE_CREATE_COMPRESS_TABLE_CHAT = "CREATE TABLE " + quoteIdentifier(tablename) + "( _id INTEGER PRIMARY KEY, chat_nome TEXT, chat_ora TEXT, chat_timemillisecond TEXT )";
        try {
            database.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(tablename));
           database.execSQL(DATABASE_CREATE_COMPRESS_TABLE_CHAT);

        }catch (SQLException s){

        }


    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, so ab"c becomes "ab""c" and
     * SQLite reads it as one identifier. A null name throws NullPointerException.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }



}

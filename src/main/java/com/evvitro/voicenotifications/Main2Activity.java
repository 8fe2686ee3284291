package com.evvitro.voicenotifications;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One contact's chat, started with the contact's name in the "nome" extra. The messages come from
 * the table stored under "name_create_table" + name, and the screen reloads when the listener
 * sets update_chat.
 */
public class Main2Activity extends AppCompatActivity {

    /** ChatAdapter replaces it with a fresh adapter after a deletion. */
    public static ChatAdapter customAdapter;

    private DatabaseHelper databaseHelper;
    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    private String contatto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        contatto = getIntent().getStringExtra("nome");
        setTitle(contatto);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getLifecycle().addObserver(new Aggiornamento(this, "update_chat", new Runnable() {
            @Override
            public void run() {
                carica();
            }
        }));
        databaseHelper = new DatabaseHelper(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        carica();
    }

    private void carica() {
        String tabella = prefs.getString("name_create_table" + contatto, "name_create_table");
        customAdapter = new ChatAdapter(this, databaseHelper.caricaelemento(tabella), recyclerView, contatto);
        recyclerView.setAdapter(customAdapter);
        recyclerView.scrollToPosition(customAdapter.getItemCount() - 1);
    }
}

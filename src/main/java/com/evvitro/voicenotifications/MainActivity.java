/*
 * Shows the saved contacts as a list and opens the other screens from it. A cursor from
 * DatabaseHelper feeds CustomCursorAdapter. Typing in the search field, or a set update_contact
 * flag, swaps in a new cursor filtered by the field's current text, so a reload keeps the filter.
 * Tapping a row opens the chat, the row's picture opens BeforeShowIcon, and the menu opens the
 * settings.
 */
package com.evvitro.voicenotifications;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The contact list: one row per contact through CustomCursorAdapter, filtered by the search
 * field. It reloads when the listener or ChatAdapter sets update_contact.
 */
public class MainActivity extends AppCompatActivity {

    private DatabaseHelper databaseHelper;
    private CustomCursorAdapter customAdapter;
    private EditText cerca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The observer is added before the adapter exists, but Aggiornamento checks the flag only
        // on resume, after onCreate has set customAdapter, so aggiorna always has an adapter to
        // update.
        getLifecycle().addObserver(new Aggiornamento(this, "update_contact", new Runnable() {
            @Override
            public void run() {
                aggiorna();
            }
        }));
        databaseHelper = new DatabaseHelper(this);
        cerca = findViewById(R.id.cerca);
        // An empty filter loads every contact; ListaTest expects clearing the search to bring back
        // all rows.
        customAdapter = new CustomCursorAdapter(this, databaseHelper.fetchContactsByName(""));
        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(customAdapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is read from the row's text view rather than from id, and is passed in
                // the nome extra that Main2Activity uses as its title and as its table key.
                TextView nome = view.findViewById(R.id.tv_person_name);
                Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                intent.putExtra("nome", nome.getText().toString());
                startActivity(intent);
            }
        });
        cerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                aggiorna();
            }
        });
    }

    private void aggiorna() {
        // changeCursor closes the cursor it replaces, so repeated searches and reloads leave no
        // old cursors open.
        customAdapter.changeCursor(databaseHelper.fetchContactsByName(cerca.getText().toString()));
    }

    /** The picture of a row, named in singolo_elemento: its tag is the contact's name. */
    public void mostraIcona(View view) {
        Intent intent = new Intent(this, BeforeShowIcon.class);
        // The name travels in the same nome extra that the chat screen receives.
        intent.putExtra("nome", (String) view.getTag());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.impostazioni) {
            startActivity(new Intent(this, Impostazioni.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

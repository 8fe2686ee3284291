/*
 * Hosts a ShowImage dialog fragment: on a fresh start it copies the "nome" string extra from the
 * launching intent into the dialog's arguments and shows the dialog under the tag "ShowImage".
 */
package com.evvitro.voicenotifications;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BeforeShowIcon extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        String nome = getIntent().getStringExtra("nome");
        ShowImage editNameDialog = new ShowImage();
        Bundle args = new Bundle();
        args.putString("nome", nome);
        editNameDialog.setArguments(args);
        editNameDialog.show(getSupportFragmentManager(), "ShowImage");
    }
}

package com.evvitro.voicenotifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The contact's picture, titled with the name in the "nome" argument. The picture is the Base64
 * preference "stringtobyte" + name, or the user placeholder when there is none. Closing the dialog
 * finishes the activity that hosts it.
 */
public class ShowImage extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String nome = requireArguments().getString("nome");
        String data = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("stringtobyte" + nome, "");
        ImageView image = new ImageView(requireContext());
        image.setImageResource(R.drawable.user);
        if (!data.equals("")) {
            byte[] imagec = Base64.decode(data, Base64.DEFAULT);
            Bitmap btm = BitmapFactory.decodeByteArray(imagec, 0, imagec.length);
            if (btm != null) {
                image.setImageBitmap(btm);
            }
        }
        return new AlertDialog.Builder(requireContext()).setTitle(nome).setView(image).create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}

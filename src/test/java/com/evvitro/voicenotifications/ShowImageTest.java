/*
 * Tests a screen that opens with an optional "nome" extra and shows a dialog titled with that name
 * around a single image. A Telefono posts messenger notifications to the listener first, so the
 * dialog shows that contact's notification icon, or the user placeholder when the name is absent
 * or the notification had no icon. Each test then closes or recreates the screen and checks that
 * it finishes or keeps exactly one dialog.
 */
package com.evvitro.voicenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowImageTest {

    /**
     * JUnit creates a new test instance per test method, so each test starts with a fresh
     * listener.
     */
    private final Telefono telefono = new Telefono();

    private BeforeShowIcon apri(Intent intent) {
        return Robolectric.buildActivity(BeforeShowIcon.class, intent).setup().get();
    }

    /**
     * The cast holds only if the dialog's custom view is the ImageView itself, not a layout
     * containing it.
     */
    private static ImageView immagine(AlertDialog dialog) {
        return (ImageView) shadowOf(dialog).getView();
    }

    @Test
    public void laFotoSalvataVieneMostrataPerIlSuoContatto() {
        Bitmap foto = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        telefono.ascoltatore.onNotificationPosted(telefono.notifica("com.whatsapp", "Anna", "Ciao", foto));
        BeforeShowIcon activity = apri(new Intent(telefono.app, BeforeShowIcon.class).putExtra("nome", "Anna"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertEquals("Anna", shadowOf(dialog).getTitle().toString());
        Bitmap mostrata = ((BitmapDrawable) immagine(dialog).getDrawable()).getBitmap();
        assertEquals(20, mostrata.getWidth());
        assertEquals(30, mostrata.getHeight());
        dialog.dismiss();
        // The dismiss reaction is posted to the main looper, so it must run before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void senzaNomeOSenzaFotoMostraIlSegnaposto() {
        telefono.posta("Anna", "Ciao");
        apri(new Intent(telefono.app, BeforeShowIcon.class).putExtra("nome", "Anna"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.user, shadowOf(immagine(dialog).getDrawable()).getCreatedFromResId());

        BeforeShowIcon activity = apri(new Intent(telefono.app, BeforeShowIcon.class));
        // getLatestDialog now returns the dialog of the second activity, the one opened without a
        // name.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.user, shadowOf(immagine(dialog).getDrawable()).getCreatedFromResId());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ricreataLAttivitaMostraUnaSolaFoto() {
        telefono.posta("Anna", "Ciao");
        Intent intent = new Intent(telefono.app, BeforeShowIcon.class).putExtra("nome", "Anna");
        // recreate destroys and rebuilds the activity, so re-adding the dialog on creation would
        // leave two fragments tagged "ShowImage".
        BeforeShowIcon activity = Robolectric.buildActivity(BeforeShowIcon.class, intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        int foto = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            foto += "ShowImage".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, foto);
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShowImage")).getDialog().isShowing());
    }
}

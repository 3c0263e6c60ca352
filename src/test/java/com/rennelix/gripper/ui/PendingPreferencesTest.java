/*
 * Covers two drawer screens: the pending counts and the user's preferences form. Each check reads
 * a view by id. Going to the dashboard and back is how the tests reopen a screen, so its values
 * are loaded again. A failure is produced by stopping the server: the pending screen then swaps
 * its form for an error container, and the retry button reloads in place once the server is up and
 * a session exists. The preferences test loads the saved profile, edits it and saves with the FAB,
 * reopens the screen to read the values back, then sends an invalid form to reach the error dialog
 * and its retry.
 */
package com.rennelix.gripper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.rennelix.gripper.AppTestCase;
import com.rennelix.gripper.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PendingPreferencesTest extends AppTestCase {

    private View open(MainActivity main, int item) {
        return navigate(main, item).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Compares the spinner's selected item through `toString`, that is, the text of the entry.
     */
    private static String selected(View root, int id) {
        return ((Spinner) root.findViewById(id)).getSelectedItem().toString();
    }

    private static boolean checked(View root, int id) {
        return ((SwitchCompat) root.findViewById(id)).isChecked();
    }

    @Test
    public void pendingCountsLoadAndRetryAfterAFailure() throws Exception {
        MainActivity main = startMain();
        View view = open(main, R.id.drawer_pending);
        // The account starts with two missing documents and one missing payment method.
        assertEquals("2", text(view, R.id.documentation_missing));
        assertEquals("1", text(view, R.id.payment_method_missing));

        // The server is stopped, then the screen is left and opened again, so this load fails.
        stopServer();
        open(main, R.id.drawer_dashboard);
        view = open(main, R.id.drawer_pending);
        assertEquals(View.VISIBLE, view.findViewById(R.id.error_container).getVisibility());
        // On failure, the error container is visible and the form is gone; the retry below must
        // reverse both.
        assertEquals(View.GONE, view.findViewById(R.id.pending_form).getVisibility());

        // The restarted replacement has forgotten its tokens: sign in again before retrying.
        startServer();
        signIn(EMAIL, PASSWORD);
        // Retry is clicked on the same view, without navigating, so the screen reloads in place.
        view.findViewById(R.id.retry).performClick();
        settle();
        assertEquals(View.GONE, view.findViewById(R.id.error_container).getVisibility());
        assertEquals("2", text(view, R.id.documentation_missing));
        assertEquals("1", text(view, R.id.payment_method_missing));
    }

    @Test
    public void preferencesLoadAndSave() {
        MainActivity main = startMain();
        View view = open(main, R.id.drawer_preferences);
        assertEquals("Ana Pérez", text(view, R.id.name));
        assertEquals(EMAIL, text(view, R.id.email));
        assertEquals("1.234.567-8", text(view, R.id.ci));
        assertEquals(main.getString(R.string.uruguay), text(view, R.id.country));
        assertEquals("Av. Brasil 2845 ap. 302", text(view, R.id.address));
        assertEquals("27081234", text(view, R.id.phone));
        assertEquals("099123456", text(view, R.id.cellphone));
        assertEquals("4321", text(view, R.id.last_four_digits));
        // The saved department sits at index 9 of the spinner; both the index and the text are
        // checked.
        assertEquals(9, ((Spinner) view.findViewById(R.id.department)).getSelectedItemPosition());
        assertEquals("Montevideo", selected(view, R.id.department));
        assertEquals("Tarde (13 a 18)", selected(view, R.id.delivery_type));
        assertEquals("MasterCard", selected(view, R.id.card));
        assertTrue(checked(view, R.id.delivered_switch));
        assertEquals(false, checked(view, R.id.stored_switch));
        assertTrue(checked(view, R.id.in_transit_switch));
        assertEquals(false, checked(view, R.id.scheduled_delivery_switch));

        ((EditText) view.findViewById(R.id.address)).setText("Bulevar Artigas 1234");
        ((Spinner) view.findViewById(R.id.department)).setSelection(8);
        ((Spinner) view.findViewById(R.id.card)).setSelection(2);
        view.findViewById(R.id.delivered_switch).performClick();
        view.findViewById(R.id.stored_switch).performClick();
        view.findViewById(R.id.fab).performClick();
        settle();

        // The screen is reopened so the saved values come from a new load rather than from the
        // edited views.
        open(main, R.id.drawer_dashboard);
        view = open(main, R.id.drawer_preferences);
        assertEquals("Bulevar Artigas 1234", text(view, R.id.address));
        assertEquals("Maldonado", selected(view, R.id.department));
        assertEquals("OCA", selected(view, R.id.card));
        // Fields that were not edited keep their earlier values.
        assertEquals("Tarde (13 a 18)", selected(view, R.id.delivery_type));
        assertEquals("4321", text(view, R.id.last_four_digits));
        assertEquals(false, checked(view, R.id.delivered_switch));
        assertTrue(checked(view, R.id.stored_switch));
        assertTrue(checked(view, R.id.in_transit_switch));
        assertEquals(false, checked(view, R.id.scheduled_delivery_switch));

        // The replacement refuses an empty address (error 1): the dialog offers a retry,
        // which sends the form again.
        ((EditText) view.findViewById(R.id.address)).setText("");
        view.findViewById(R.id.fab).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The refusal is shown in a dialog with the connectivity title.
        assertEquals(main.getString(R.string.connectivity_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After the positive button, the latest dialog is a different, showing instance. This
        // proves the form was sent again and failed again, rather than the first dialog staying
        // open.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

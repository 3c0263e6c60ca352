/*
 * Tests the storage screen. The user checks stored shipments there and acts on them from a bottom
 * sheet opened by the FAB. The server is restarted before each test, so consolidations and
 * shipments sent by one test do not affect the next. `rows` reads the list's items, and
 * `serverRows` reads them through `StorageHelper`, which shows whether a refused action left the
 * data unchanged. `check` sets an exact selection, and `pick` chooses a sheet entry by its title
 * and returns the dialog that follows. The FAB appears while rows are checked and hides when none
 * are.
 */
package com.rennelix.gripper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennelix.gripper.AppTestCase;
import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.DesktopHelper;
import com.rennelix.gripper.helper.StorageHelper;
import com.rennelix.gripper.model.Shipment;
import com.rennelix.gripper.model.StoredShipment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StorageTest extends AppTestCase {

    /**
     * Both fields are set by `openStorage`, which each test calls before any other helper.
     */
    private MainActivity main;
    private ListView list;

    /** Each test starts from the data file's stored shipments. */
    @Before
    public void restartServer() throws Exception {
        stopServer();
        startServer();
    }

    private void openStorage() {
        main = startMain();
        list = navigate(main, R.id.drawer_storage).getView().findViewById(R.id.stored_shipments);
    }

    /** The mwb of each row, in list order. */
    private List<String> rows() {
        // Reads items rather than views, so rows that are not laid out are still included.
        List<String> mwbs = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            mwbs.add(((StoredShipment) list.getItemAtPosition(i)).getMwb());
        }
        return mwbs;
    }

    private List<String> serverRows() {
        List<String> mwbs = new ArrayList<>();
        for (StoredShipment s : StorageHelper.getStorage(RuntimeEnvironment.getApplication()).getStoredShipments()) {
            mwbs.add(s.getMwb());
        }
        return mwbs;
    }

    /** Clicks rows so that exactly the ones with these mwbs are checked. */
    private void check(String... mwbs) {
        for (int i = 0; i < list.getCount(); i++) {
            // A click toggles a row, so only rows whose checked state differs from the wanted one
            // are clicked. Calling `check()` with no arguments unchecks them all, and `settle`
            // runs once after all the clicks.
            if (list.isItemChecked(i) != Arrays.asList(mwbs).contains(rows().get(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        settle();
    }

    private boolean fabShown() {
        return main.findViewById(R.id.fab).getVisibility() == View.VISIBLE;
    }

    /** Opens the bottom sheet from the FAB and returns its laid-out rows. */
    private RecyclerView sheet() {
        main.findViewById(R.id.fab).performClick();
        settle();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // The `RecyclerView` creates view holders only when it is laid out; without the fixed 480
        // by 800 measure and layout, `findViewHolderForAdapterPosition` finds no holder.
        sheet.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sheet.layout(0, 0, 480, 800);
        return sheet;
    }

    /** Picks the bottom sheet row with this title and returns the dialog it leads to. */
    private Dialog pick(int title) {
        RecyclerView sheet = sheet();
        // If the title is not in the sheet, `indexOf` gives -1, no holder is found, and the test
        // fails on the click.
        int position = texts(sheet).indexOf(main.getString(title));
        sheet.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStoredShipmentsAndOffersActionsForTheChecked() {
        openStorage();
        assertEquals(Arrays.asList("900000201", "900000202", "900000203", "CONS-204"), rows());
        View row = list.getAdapter().getView(0, null, list);
        // The first row shows the date, mwb, description, pieces, weight and FOB value.
        assertEquals(Arrays.asList("2024-03-05", "900000201", "Remeras", "2", "2.23", "45.00"), Arrays.asList(
                text(row, R.id.date), text(row, R.id.mwb), text(row, R.id.description),
                text(row, R.id.pieces), text(row, R.id.weight), text(row, R.id.fob)));
        assertFalse(fabShown());

        // Checking one row shows the FAB, and clearing the selection hides it again.
        check("900000201");
        assertTrue(fabShown());
        check();
        assertFalse(fabShown());

        check("900000202");
        // A single plain shipment offers deconsolidate, send to Uruguay and cancel.
        assertEquals(Arrays.asList(main.getString(R.string.bottom_sheet_deconsolidate),
                main.getString(R.string.bottom_sheet_send_to_uruguay), main.getString(R.string.cancel)), texts(sheet()));
        ShadowDialog.getLatestDialog().dismiss();
        // With two rows checked, the first sheet entry becomes consolidate.
        check("900000201", "900000202");
        assertEquals(main.getString(R.string.bottom_sheet_consolidate), texts(sheet()).get(0));
    }

    @Test
    public void consolidatesAfterTheServersQuestion() {
        openStorage();
        check("900000201", "900000202", "900000203");
        // Three shipments exceed the weight limit, and the server's message appears in a standard
        // alert body.
        assertEquals("Un envío consolidado no puede pesar más de 6 kg.",
                text(pick(R.string.bottom_sheet_consolidate), android.R.id.message));

        // A selection that includes a consolidated shipment gets the app's own error text, and the
        // stored shipments stay the same.
        check("900000201", "CONS-204");
        assertEquals(main.getString(R.string.stored_consolidate_error_message),
                text(pick(R.string.bottom_sheet_consolidate), R.id.dialog_text));
        assertEquals(Arrays.asList("900000201", "900000202", "900000203", "CONS-204"), serverRows());

        check("900000201", "900000203");
        // For an allowed pair, the server asks about the FOB total first. Confirming replaces the
        // pair with a new consolidated entry at the top, with the descriptions joined by " + ".
        // The selection clears, so the FAB hides.
        Dialog question = pick(R.string.bottom_sheet_consolidate);
        assertTrue(text(question, R.id.dialog_text).startsWith("El valor FOB total supera US$ 200"));
        question.findViewById(R.id.confirm_button).performClick();
        settle();
        assertEquals(Arrays.asList("CONS-207", "900000202", "CONS-204"), rows());
        assertEquals("Remeras + Auriculares", ((StoredShipment) list.getItemAtPosition(0)).getDescription());
        assertFalse(fabShown());
    }

    @Test
    public void deconsolidatesOnlyConsolidatedShipments() {
        openStorage();
        // Deconsolidating a plain shipment is refused, and the data is unchanged.
        check("900000202");
        assertEquals(main.getString(R.string.stored_deconsolidate_error_message),
                text(pick(R.string.bottom_sheet_deconsolidate), R.id.dialog_text));
        assertEquals(Arrays.asList("900000201", "900000202", "900000203", "CONS-204"), serverRows());

        // Deconsolidating the consolidated shipment needs no confirmation. Its two parts replace
        // it at the end of the list.
        check("CONS-204");
        pick(R.string.bottom_sheet_deconsolidate);
        assertEquals(Arrays.asList("900000201", "900000202", "900000203", "900000205", "900000206"), rows());
    }

    @Test
    public void sendsToUruguay() {
        openStorage();
        check("900000202");
        // A single shipment gets a confirmation, and cancelling it leaves storage as it was.
        Dialog confirm = pick(R.string.bottom_sheet_send_to_uruguay);
        assertEquals(main.getString(R.string.send_to_uruguay_confirm), text(confirm, R.id.dialog_text));
        confirm.findViewById(R.id.cancel_button).performClick();

        // Two shipments get a warning. Confirming removes both from storage and lists them on the
        // desktop with the received status.
        check("900000201", "900000203");
        Dialog warning = pick(R.string.bottom_sheet_send_to_uruguay);
        assertEquals(main.getString(R.string.send_to_uruguay_warning), text(warning, R.id.dialog_text));
        warning.findViewById(R.id.confirm_button).performClick();
        settle();
        assertEquals(Arrays.asList("900000202", "CONS-204"), rows());
        List<String> sent = new ArrayList<>();
        for (Shipment s : DesktopHelper.getDesktop(main).getShipments()) {
            if (s.getStatus().getName().equals("Recibido en Miami")) sent.add(s.getMwb());
        }
        // The desktop's order is not fixed, so the sent mwbs are sorted before they are compared.
        sent.sort(null);
        assertEquals(Arrays.asList("900000201", "900000203"), sent);
    }
}

/*
 * Tests the dashboard and what it leads to, each test starting from startMain against the stub
 * server. list fetches the shipments ListView and has Robolectric populate its child views, so
 * rows can be read by index; three views come before the first shipment. The tests cover the
 * dashboard content and drawer badges, loading again after the server is stopped and restarted,
 * copying an address line, the storage switch and its refusal, opening a shipment's details, and
 * switching sections from the drawer. Server state lasts for the whole class, so a test that
 * changes it sets it back.
 */
package com.rennelix.gripper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;


import com.google.android.material.navigation.NavigationView;
import com.rennelix.gripper.AppTestCase;
import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.DesktopHelper;
import com.rennelix.gripper.ui.desktop.DesktopFragment;
import com.rennelix.gripper.ui.desktop.ShipmentActivity;
import com.rennelix.gripper.ui.orders.OrdersFragment;
import com.rennelix.gripper.ui.storage.StorageFragment;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DesktopTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The fragment now shown in content_frame, which changes after each navigation.
     */
    private static View content(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private static ListView list(Activity main) {
        ListView list = content(main).findViewById(R.id.shipments);
        // Under Robolectric the ListView has no children until populateItems lays them out, and
        // findViewById and getChildAt need them.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsStorageAddressShipmentsAndBadges() throws Exception {
        MainActivity main = startMain();
        ListView list = list(main);
        assertFalse(((CompoundButton) list.findViewById(R.id.activate_storage_switch)).isChecked());
        assertEquals(main.getString(R.string.disabled), text(list, R.id.storage_state));
        assertEquals("Ana Pérez GR-1001", text(list, R.id.fullname));
        assertEquals("+1 305 555 0142", text(list, R.id.phone));
        // Six rows: three views before the shipments and the three shipments checked below.
        assertEquals(6, list.getAdapter().getCount());
        String[] rows = {"2024-03-02 784512369 En vuelo", "2024-02-20 784500111 En aduana", "2024-02-01 784499870 Entregado"};
        for (int i = 0; i < 3; i++) {
            // Shipment rows start at child 3.
            View row = list.getChildAt(3 + i);
            assertEquals(rows[i], text(row, R.id.date) + " " + text(row, R.id.mwb) + " " + text(row, R.id.status));
        }
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        int[] badges = {R.id.drawer_orders, R.id.drawer_pending, R.id.drawer_storage};
        String[] counts = {"(1)", "(2)", "(4)"};
        // The badges are the menu items' action views, with the count in brackets.
        for (int i = 0; i < 3; i++) {
            assertEquals(counts[i], ((TextView) menu.findItem(badges[i]).getActionView()).getText().toString());
        }

        // With the server down the load fails and shows retry; once it is back, retry loads.
        stopServer();
        try {
            // A new MainActivity, since the load under test runs on creation.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
        } finally {
            startServer();
        }
        View error = content(main).findViewById(R.id.error_container);
        assertEquals(View.VISIBLE, error.getVisibility());
        signIn(EMAIL, PASSWORD); // the restarted server knows no old token
        // retry loads again in the same activity; settle runs its tasks.
        content(main).findViewById(R.id.retry).performClick();
        settle();
        assertEquals(View.GONE, error.getVisibility());
        // list(main) is called again because the list variable still points at the first
        // activity's list.
        assertEquals(6, list(main).getAdapter().getCount());
    }

    @Test
    public void tappingAnAddressLineCopiesIt() {
        ListView list = list(startMain());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        list.findViewById(R.id.address_line1).performClick();
        assertEquals("8400 NW 25th St", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void storageSwitchFlipsOnTheServerAndARefusalRevertsIt() {
        ListView list = list(startMain());
        CompoundButton storage = list.findViewById(R.id.activate_storage_switch);
        // performClick flips the switch and sends the change; settle waits for the server's
        // answer.
        storage.performClick();
        settle();
        // The value that DesktopHelper holds follows the server's answer, not just the switch.
        assertTrue(DesktopHelper.getDesktop(context).isEnableStorage());
        assertEquals(context.getString(R.string.activated), text(list, R.id.storage_state));
        storage.performClick(); // and back off, as the other tests expect
        settle();
        assertFalse(DesktopHelper.getDesktop(context).isEnableStorage());
        assertEquals(context.getString(R.string.disabled), text(list, R.id.storage_state));

        // Bob's account refuses the toggle: the switch goes back on and a toast tells.
        signIn("bob@example.com", "secret2");
        // A new activity, so the dashboard loads the second account's data.
        MainActivity bob = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        list = list(bob);
        storage = list.findViewById(R.id.activate_storage_switch);
        assertTrue(storage.isChecked());
        storage.performClick();
        settle();
        // Still checked after the refused request, because the switch was turned back.
        assertTrue(storage.isChecked());
        assertEquals(context.getString(R.string.enable_storage_error), ShadowToast.getTextOfLatestToast());
        assertTrue(DesktopHelper.getDesktop(context).isEnableStorage());
    }

    @Test
    public void tappingAShipmentOpensItsDetails() {
        MainActivity main = startMain();
        ListView list = list(main);
        // Child 3 is the first shipment row; performItemClick passes its position, 3, and id 0.
        list.performItemClick(list.getChildAt(3), 3, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShipmentActivity.class.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain(); // through a real Parcel, as between processes
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        // The Shipment extra needs the app's class loader to be read back from the Parcel.
        intent.setExtrasClassLoader(ShipmentActivity.class.getClassLoader());

        // android.R.id.content is the root of the activity's content, so lookups cover its whole
        // layout.
        View root = Robolectric.buildActivity(ShipmentActivity.class, intent).setup().get().findViewById(android.R.id.content);
        int[] ids = {R.id.date, R.id.mwb, R.id.status, R.id.weight, R.id.pieces, R.id.shipper, R.id.description, R.id.signature};
        // 2.23 is the weight as Double.toString prints it; the signature is expected to be empty.
        String[] fields = {"2024-03-02", "784512369", "En vuelo", "2.23", "2", "Amazon", "Zapatillas running", ""};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(fields[i], text(root, ids[i]));
        }
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.photos)).getChildCount());
        ViewGroup records = root.findViewById(R.id.records);
        // Two history records, of which the second is checked in full.
        assertEquals(2, records.getChildCount());
        assertEquals("2024-03-04", text(records.getChildAt(1), R.id.record_date));
        assertEquals("En vuelo", text(records.getChildAt(1), R.id.record_state));
    }

    @Test
    public void drawerSwitchesSectionsAndBackReturnsToTheDashboard() {
        MainActivity main = startMain();
        View toolbar = main.findViewById(R.id.toolbar);
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        int[] items = {R.id.drawer_orders, R.id.drawer_pending, R.id.drawer_storage, R.id.drawer_calculator, R.id.drawer_preferences};
        Class<?>[] fragments = {OrdersFragment.class, PendingFragment.class, StorageFragment.class,
                CalculatorFragment.class, PreferencesFragment.class};
        // For each section: open it, check the fragment class, the toolbar title and the checked
        // menu item, then go back.
        for (int i = 0; i < items.length; i++) {
            assertEquals(fragments[i], navigate(main, items[i]).getClass());
            assertEquals(menu.findItem(items[i]).getTitle().toString(), text(toolbar, R.id.toolbar_title));
            assertTrue(menu.findItem(items[i]).isChecked());

            // Back does what Activity.onBackPressed does with a framework back stack
            // (Robolectric's ShadowActivity.onBackPressed only finishes the activity).
            main.getFragmentManager().popBackStackImmediate();
            settle();
            // After the pop, the dashboard must be in content_frame again, with its title and menu
            // item restored.
            assertEquals(DesktopFragment.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertEquals(main.getString(R.string.drawer_dashboard), text(toolbar, R.id.toolbar_title));
            assertTrue(menu.findItem(R.id.drawer_dashboard).isChecked());
        }
    }
}

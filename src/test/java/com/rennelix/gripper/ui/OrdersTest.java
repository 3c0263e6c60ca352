/*
 * Exercises the orders screen: it opens the orders fragment from the drawer, reads the rows its
 * adapter builds, taps a row and launches the activity that the tap started. Every activity is
 * built from an intent that has been written to a `Parcel` and read back, so extras that cannot be
 * parcelled fail here. The payment test drives the result chain by hand. `OrderActivity` starts
 * `PaymentOptionsActivity` for a result, and the chosen option opens a `WebView` page. The test
 * then delivers the paid result codes to the order and to `MainActivity`, which reloads the list.
 */
package com.rennelix.gripper.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;


import com.rennelix.gripper.AppTestCase;
import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.R;
import com.rennelix.gripper.model.Order;
import com.rennelix.gripper.ui.orders.OrderActivity;
import com.rennelix.gripper.ui.orders.PaymentOptionActivity;
import com.rennelix.gripper.ui.orders.PaymentOptionsActivity;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.ParameterMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class OrdersTest extends AppTestCase {

    private Fragment openOrders(MainActivity main) {
        return navigate(main, R.id.drawer_orders);
    }

    private ListView ordersList(Fragment orders) {
        return orders.getView().findViewById(R.id.orders);
    }

    /**
     * Asks the adapter for a new view with no recycled `convertView`, so the row reflects the
     * adapter's current data, whatever the `ListView` has laid out.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps an order row; returns the intent the fragment started for a result. */
    private Intent tapOrder(MainActivity main, ListView list, int position) {
        // The position doubles as the item id in the click.
        list.performItemClick(row(list, position), position, position);
        // Takes the most recent `startActivityForResult` recorded on the main activity and checks
        // that it targets `OrderActivity`.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OrderActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** The intent as another process would read it: its extras go through a Parcel. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start after writing; otherwise `createFromParcel`
        // would read from the end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Building through `parcelled` means the activity never receives the same intent object the
     * test holds.
     */
    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, parcelled(intent)).setup().get();
    }

    @Test
    public void listsOrdersAndOpensOne() {
        MainActivity main = startMain();
        ListView list = ordersList(openOrders(main));
        // The signed-in user has two orders; each row shows its reference, date and total.
        assertEquals(2, list.getCount());
        assertEquals(asList("5001", "2024-03-04", "54.90"), ids(row(list, 0)));
        assertEquals(asList("5002", "2024-02-10", "32.33"), ids(row(list, 1)));

        Activity order = build(OrderActivity.class, tapOrder(main, list, 0));
        ViewGroup table = order.findViewById(R.id.table);
        assertEquals(6, table.getChildCount()); // header, 2 lines, subtotal, taxes, total
        assertEquals(asList("1", "Flete Miami - Montevideo", "36.50"), texts(table.getChildAt(1)));
        assertEquals(asList("2", "Seguro por pieza", "8.50"), texts(table.getChildAt(2)));
        // The two lines add up to the subtotal (36.50 + 8.50 = 45.00), and taxes bring it to the
        // total (45.00 + 9.90 = 54.90), which matches the total shown on the first row.
        assertEquals(asList("45.00", "9.90", "54.90"), asList(text(order, R.id.subtotal),
                text(order, R.id.taxes), text(order, R.id.total)));

        // A user without orders sees the empty view.
        signIn("bob@example.com", "secret2");
        // A new `MainActivity` is built and settled after the sign-in, so it loads the second
        // user's data.
        MainActivity bobs = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Fragment empty = openOrders(bobs);
        assertEquals(0, ordersList(empty).getCount());
        // With zero rows, the fragment shows its empty view.
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.no_orders_view).getVisibility());
    }

    @Test
    public void paysAnOrderAndReloadsTheList() throws Exception {
        MainActivity main = startMain();
        ListView list = ordersList(openOrders(main));
        Intent orderIntent = tapOrder(main, list, 0);
        OrderActivity order = build(OrderActivity.class, orderIntent);
        View pay = order.findViewById(R.id.pay);
        // An unpaid order shows the Pay button.
        assertEquals(View.VISIBLE, pay.getVisibility());

        pay.performClick();
        IntentForResult toOptions = shadowOf(order).getNextStartedActivityForResult();
        PaymentOptionsActivity options = build(PaymentOptionsActivity.class, toOptions.intent);
        ListView optionList = options.findViewById(R.id.payment_options_list_view);
        assertEquals(3, optionList.getCount());

        // Choosing the third option starts `PaymentOptionActivity` as a plain start. It also sets
        // `PAID_RESULT_CODE` on the options screen and finishes it, so the result is ready before
        // the page is used.
        optionList.performItemClick(row(optionList, 2), 2, 2);
        Intent toOption = shadowOf(options).getNextStartedActivity();
        assertEquals(PaymentOptionActivity.class.getName(), toOption.getComponent().getClassName());
        assertEquals(PaymentOptionsActivity.PAID_RESULT_CODE, shadowOf(options).getResultCode());
        assertTrue(options.isFinishing());
        PaymentOptionActivity web = build(PaymentOptionActivity.class, toOption);
        // The page URL is the server base followed by the order id and the chosen option.
        String link = BuildConfig.BASE_URL + "/pagar/301/visa";
        assertEquals(link, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The user pays on the page; the results travel back and the list is fetched again.
        new BasicHttpClient("").post(link, new ParameterMap());
        // `receiveResult` calls `onActivityResult` directly. Passing the intent that was started
        // for a result lets the shadow find the matching request code.
        shadowOf(order).receiveResult(toOptions.intent, PaymentOptionsActivity.PAID_RESULT_CODE, null);
        assertEquals(OrderActivity.PAID_RESULT_CODE, shadowOf(order).getResultCode());
        assertTrue(order.isFinishing());
        // The main activity gets the order's paid result in the same way, and `settle` lets the
        // reload of the list finish.
        shadowOf(main).receiveResult(orderIntent, OrderActivity.PAID_RESULT_CODE, null);
        settle();

        // Order 301 is now paid, so it has no options and Pay is hidden.
        OrderActivity paid = build(OrderActivity.class, tapOrder(main, list, 0));
        // Row 0 still shows the same reference after the reload, so the tap above opened the same
        // order.
        assertEquals("5001", ids(row(list, 0)).get(0));
        assertNotEquals(View.VISIBLE, paid.findViewById(R.id.pay).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return texts(activity.findViewById(id)).get(0);
    }

    /**
     * Reads a row's reference, date and total, in that order, for comparison with the expected
     * lists.
     */
    private static java.util.List<String> ids(View row) {
        return asList(texts(row.findViewById(R.id.referenceId)).get(0),
                texts(row.findViewById(R.id.date)).get(0), texts(row.findViewById(R.id.total)).get(0));
    }
}

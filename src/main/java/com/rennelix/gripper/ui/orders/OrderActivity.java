/*
 * Shows one order, passed in the launching intent, as a table of its lines with subtotal, taxes
 * and total, and lets the user go on to its payment options. The caller uses start(), which puts
 * the order in the intent and asks for a result; onCreate reads it back and builds one row per
 * line. Tapping pay opens PaymentOptionsActivity for a result. When that screen reports its
 * PAID_RESULT_CODE, this activity returns its own PAID_RESULT_CODE to its caller and closes.
 */
package com.rennelix.gripper.ui.orders;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennelix.gripper.R;
import com.rennelix.gripper.model.Order;
import com.rennelix.gripper.ui.UIUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Collections;
import java.util.List;

public class OrderActivity extends AppCompatActivity {

    private static final String EXTRA_ORDER = "OrderActivity.EXTRA_ORDER";

    /**
     * Result code sent back when the payment options screen reports that an option was chosen;
     * OrdersFragment reloads its list when it gets it.
     */
    public static final int PAID_RESULT_CODE = 123;

    private static final int SHOW_PAYMENT_OPTIONS_REQUEST_CODE = 321;

    @SuppressWarnings("unused")
    private static final String TAG = "OrderActivity";

    /**
     * The fragment must be attached, because the intent is built from fragment.getActivity(); the
     * result comes back to the fragment's onActivityResult with the given request code.
     */
    public static void start(Fragment fragment, Order order, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), OrderActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        fragment.startActivityForResult(intent, requestCode);
    }

    private Order mOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // Read once and kept for the pay button, which passes this order's payment options to
        // showPaymentOptions.
        mOrder = getIntent().getParcelableExtra(EXTRA_ORDER);

        UIUtils.setToolbarTitle(this, R.string.order_activity_title);
        UIUtils.addBackButton(this);

        TableLayout table = findViewById(R.id.table);

        TextView subtotal = findViewById(R.id.subtotal);
        TextView taxes = findViewById(R.id.taxes);
        TextView total = findViewById(R.id.total);

        // Lets the middle (description) column shrink, so a long description wraps instead of
        // pushing the totals off screen.
        table.setColumnShrinkable(1, true);

        subtotal.setText(mOrder.getSubtotal());
        taxes.setText(mOrder.getTaxes());
        total.setText(mOrder.getTotal());

        // Converts 8dp to pixels. For example, density 2.0 gives 16px, and 2.625 gives 21px
        // because the cast truncates 21.0.
        float scale = getResources().getDisplayMetrics().density;
        int paddingPx = (int) (scale * 8.0f);

        List<Order.Line> lines = mOrder.getLines();
        // Reverses the order's own list in place. Each row is then inserted at index 1, so the
        // rows end up in the original order after the table's first child: A,B,C becomes C,B,A,
        // and inserting C, then B, then A at index 1 gives A,B,C.
        Collections.reverse(lines);
        for (Order.Line line : lines) {
            TableRow row = new TableRow(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(params);
            row.setBackgroundColor(Color.WHITE);

            TextView quantity = new TextView(this);
            quantity.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            quantity.setGravity(Gravity.START);
            quantity.setText(line.getQuantity());
            row.addView(quantity);

            TextView description = new TextView(this);
            description.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            description.setGravity(Gravity.CENTER_HORIZONTAL);
            description.setText(line.getDescription());
            row.addView(description);

            TextView itemTotal = new TextView(this);
            itemTotal.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            itemTotal.setGravity(Gravity.END);
            itemTotal.setText(line.getSubtotal());
            row.addView(itemTotal);

            table.addView(row, 1);
        }

        View pay = findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentOptions();
            }
        });

        // With no payment options the pay button is removed, so showPaymentOptions only runs for
        // an order that has at least one.
        if (mOrder.getPaymentOptions().size() == 0) {
            pay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as backing out of the options list, keeps this screen open and
        // reports nothing to the caller.
        if (requestCode == SHOW_PAYMENT_OPTIONS_REQUEST_CODE && resultCode == PaymentOptionsActivity.PAID_RESULT_CODE) {
            setResult(PAID_RESULT_CODE);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPaymentOptions() {
        PaymentOptionsActivity.start(this, mOrder.getPaymentOptions(), SHOW_PAYMENT_OPTIONS_REQUEST_CODE);
    }
}

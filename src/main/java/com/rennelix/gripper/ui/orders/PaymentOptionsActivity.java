/*
 * Lists an order's payment options as icons; a tap opens the chosen option's page and closes this
 * screen. OrderActivity starts it for a result with the options in the intent. Choosing any option
 * sets PAID_RESULT_CODE before finishing, and OrderActivity passes that on to OrdersFragment,
 * which reloads. Backing out without choosing returns no such code.
 */
package com.rennelix.gripper.ui.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennelix.gripper.R;
import com.rennelix.gripper.model.Order;
import com.rennelix.gripper.ui.UIUtils;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class PaymentOptionsActivity extends AppCompatActivity {

    private static final String EXTRA_PAYMENT_OPTIONS = "PaymentOptionsActivity.EXTRA_PAYMENT_OPTIONS";

    /**
     * Returned as soon as an option is tapped, before the payment page has loaded or reported
     * anything.
     */
    public static final int PAID_RESULT_CODE = 234;

    public static void start(Activity activity, ArrayList<Order.PaymentOption> paymentOptions, int requestCode) {
        Intent intent = new Intent(activity, PaymentOptionsActivity.class);
        intent.putExtra(EXTRA_PAYMENT_OPTIONS, paymentOptions);
        activity.startActivityForResult(intent, requestCode);
    }

    private ArrayList<Order.PaymentOption> mPaymentOptions;

    private PaymentOptionsAdapter mPaymentOptionsAdapter;

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_options);

        mPaymentOptions = getIntent().getParcelableArrayListExtra(EXTRA_PAYMENT_OPTIONS);

        UIUtils.setToolbarTitle(this, R.string.payment_options_title);
        UIUtils.addBackButton(this);

        // The adapter wraps mPaymentOptions, so getItem(position) in the click listener returns
        // the option drawn in the tapped row.
        mPaymentOptionsAdapter = new PaymentOptionsAdapter(this, R.layout.payment_option_list_item, mPaymentOptions);
        mListView = findViewById(R.id.payment_options_list_view);
        mListView.setAdapter(mPaymentOptionsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPaymentOption(mPaymentOptionsAdapter.getItem(position));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void showPaymentOption(Order.PaymentOption paymentOption) {
        PaymentOptionActivity.start(this, paymentOption);
        // The payment page opens first. This screen and then OrderActivity finish on this result,
        // so leaving the page returns to the orders list, which has already started reloading.
        setResult(PAID_RESULT_CODE);
        finish();
    }

    private class PaymentOptionsAdapter extends ArrayAdapter<Order.PaymentOption> {

        public PaymentOptionsAdapter(Context context, int resource, List<Order.PaymentOption> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Order.PaymentOption paymentOption = getItem(position);

            if (convertView == null) {
                // Uses the activity's inflater; a recycled row keeps its ImageView and only gets a
                // new image request below.
                convertView = getLayoutInflater().inflate(R.layout.payment_option_list_item, parent, false);
            }

            ImageView iconImageView = convertView.findViewById(R.id.icon_image_view);
            // Picasso loads the icon URL in the background into the row's image view; each option
            // is shown by its icon alone, with no text.
            Picasso.with(getContext()).load(paymentOption.getImageUrl()).into(iconImageView);

            return convertView;
        }
    }

}

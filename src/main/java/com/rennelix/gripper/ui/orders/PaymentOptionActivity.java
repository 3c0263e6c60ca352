/*
 * Opens one payment option's page in the inherited web view, loading the URL of the option passed
 * through start(). It is started without a result, so nothing that happens on the page is reported
 * back to PaymentOptionsActivity or OrderActivity.
 */
package com.rennelix.gripper.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rennelix.gripper.R;
import com.rennelix.gripper.model.Order;
import com.rennelix.gripper.ui.UIUtils;
import com.rennelix.gripper.ui.shared.WebViewActivity;

public class PaymentOptionActivity extends WebViewActivity {

    public static final String EXTRA_PAYMENT_OPTION = "PaymentOptionActivity.EXTRA_PAYMENT_OPTION";

    public static void start(Context context, Order.PaymentOption paymentOption) {
        Intent intent = new Intent(context, PaymentOptionActivity.class);
        intent.putExtra(EXTRA_PAYMENT_OPTION, paymentOption);
        context.startActivity(intent);
    }

    private Order.PaymentOption mPaymentOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.setToolbarTitle(this, R.string.payment_option_title);

        // The intent must carry the option, because getUrl is called on it with no null check.
        mPaymentOption = getIntent().getParcelableExtra(EXTRA_PAYMENT_OPTION);

        mWebView.loadUrl(mPaymentOption.getUrl());
    }
}

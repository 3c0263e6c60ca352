/*
 * Holds two counts, one for documentation missing and one for a payment method missing, as a
 * mutable bean. Values are stored as given, with no range check.
 */
package com.rennelix.gripper.model;

public class PendingShipmentsStatus {
    private int documentationMissing;
    private int paymentMethodMissing;

    public PendingShipmentsStatus(int documentationMissing, int paymentMethodMissing) {
        this.documentationMissing = documentationMissing;
        this.paymentMethodMissing = paymentMethodMissing;
    }

    public int getDocumentationMissing() {
        return documentationMissing;
    }

    public void setDocumentationMissing(int documentationMissing) {
        this.documentationMissing = documentationMissing;
    }

    public int getPaymentMethodMissing() {
        return paymentMethodMissing;
    }

    public void setPaymentMethodMissing(int paymentMethodMissing) {
        this.paymentMethodMissing = paymentMethodMissing;
    }
}

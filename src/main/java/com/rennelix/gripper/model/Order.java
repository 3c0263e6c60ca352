/*
 * Bundles an order's header fields with two lists, its lines and its payment options, and makes
 * all three types Parcelable so an Order can be passed between Android components. Writing an
 * Order writes its scalars first. It then writes each list with writeTypedList, which calls each
 * Line's or PaymentOption's own writeToParcel. Reading mirrors this with createTypedArrayList and
 * the nested CREATOR fields. Amounts and dates are never parsed here. The constructor stores the
 * lists it is given, and the getters return those same lists, so a change to either list shows in
 * the Order.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One order with its lines and the ways to pay it. Amounts stay as the server's strings.
 */
public class Order implements Parcelable {
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    private int id;
    private int ref;
    private String date;
    private String subtotal;
    private String iva;
    private String total;
    private ArrayList<Line> lines;
    private ArrayList<PaymentOption> paymentOptions;

    public Order(int id, int ref, String date, String subtotal, String iva, String total, ArrayList<Line> lines,
                 ArrayList<PaymentOption> paymentOptions) {
        this.id = id;
        this.ref = ref;
        this.date = date;
        this.subtotal = subtotal;
        this.iva = iva;
        this.total = total;
        this.lines = lines;
        this.paymentOptions = paymentOptions;
    }

    // Same order as writeToParcel.
    protected Order(Parcel in) {
        // Two ints come first. Reading them in the wrong order would swap id and ref with no
        // error, because both are ints.
        id = in.readInt();
        ref = in.readInt();
        date = in.readString();
        subtotal = in.readString();
        iva = in.readString();
        total = in.readString();
        // Each typed list must be read with the same element CREATOR and at the same position it
        // was written: lines before paymentOptions.
        lines = in.createTypedArrayList(Line.CREATOR);
        paymentOptions = in.createTypedArrayList(PaymentOption.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(ref);
        dest.writeString(date);
        dest.writeString(subtotal);
        dest.writeString(iva);
        dest.writeString(total);
        // writeTypedList writes a marker for a null list, and createTypedArrayList reads that
        // marker back as null, not as an empty list.
        dest.writeTypedList(lines);
        dest.writeTypedList(paymentOptions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Exposes ref, not id.
     */
    public int getReferenceId() {
        return ref;
    }

    public String getDate() {
        return date;
    }

    public String getSubtotal() {
        return subtotal;
    }

    /**
     * Returns the iva field under the name taxes.
     */
    public String getTaxes() {
        return iva;
    }

    public String getTotal() {
        return total;
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * One order line. cant, description, pu and subtotal stay as strings, just as they arrive.
     */
    public static class Line implements Parcelable {
        public static final Creator<Line> CREATOR = new Creator<Line>() {
            @Override
            public Line createFromParcel(Parcel in) {
                return new Line(in);
            }

            @Override
            public Line[] newArray(int size) {
                return new Line[size];
            }
        };

        private String cant;
        private String description;
        private String pu;
        private String subtotal;

        public Line(String cant, String description, String pu, String subtotal) {
            this.cant = cant;
            this.description = description;
            this.pu = pu;
            this.subtotal = subtotal;
        }

        /**
         * Reads the four strings in the order writeToParcel writes them: cant, description, pu,
         * subtotal.
         */
        protected Line(Parcel in) {
            cant = in.readString();
            description = in.readString();
            pu = in.readString();
            subtotal = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cant);
            dest.writeString(description);
            dest.writeString(pu);
            dest.writeString(subtotal);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Returns cant unparsed, so a caller must parse it before doing any arithmetic.
         */
        public String getQuantity() {
            return cant;
        }

        public String getDescription() {
            return description;
        }

        public String getSubtotal() {
            return subtotal;
        }
    }

    /**
     * One way to pay an order. getUrl returns link and getImageUrl returns logo.
     */
    public static class PaymentOption implements Parcelable {
        public static final Creator<PaymentOption> CREATOR = new Creator<PaymentOption>() {
            @Override
            public PaymentOption createFromParcel(Parcel in) {
                return new PaymentOption(in);
            }

            @Override
            public PaymentOption[] newArray(int size) {
                return new PaymentOption[size];
            }
        };

        private String link;
        private String logo;
        private String name;

        public PaymentOption(String link, String logo, String name) {
            this.link = link;
            this.logo = logo;
            this.name = name;
        }

        /**
         * The field order must match writeToParcel: link, logo, name.
         */
        protected PaymentOption(Parcel in) {
            link = in.readString();
            logo = in.readString();
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(link);
            dest.writeString(logo);
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getUrl() {
            return link;
        }

        public String getImageUrl() {
            return logo;
        }
    }
}

/*
 * Carries the outcome of a calculation as a message plus a list of labelled numeric tuples, and
 * lets both travel between Android components through Parcel. The outer object writes its message
 * and then its tuple list, and each Tuple writes label, value and order. The matching constructors
 * read in exactly that order, so reordering either side corrupts every field after the change.
 * Tuples sort by their order field, not by label or value.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CalculatorResult implements Parcelable {
    public static final Creator<CalculatorResult> CREATOR = new Creator<CalculatorResult>() {
        @Override
        public CalculatorResult createFromParcel(Parcel in) {
            return new CalculatorResult(in);
        }

        @Override
        public CalculatorResult[] newArray(int size) {
            return new CalculatorResult[size];
        }
    };

    private String message;
    private ArrayList<Tuple> tuples;

    /**
     * Starts with an empty, mutable tuple list so callers can add tuples without a null check.
     */
    public CalculatorResult(String message) {
        this(message, new ArrayList<>());
    }

    public CalculatorResult(String message, ArrayList<Tuple> tuples) {
        this.message = message;
        this.tuples = tuples;
    }

    protected CalculatorResult(Parcel in) {
        message = in.readString();
        // Rebuilds each element through Tuple.CREATOR, so the list read back holds new Tuple
        // instances.
        tuples = in.createTypedArrayList(Tuple.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeTypedList(tuples);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the held list itself, not a copy, so changes made by the caller show up in this
     * result.
     */
    public ArrayList<Tuple> getTuples() {
        return tuples;
    }

    public void setTuples(ArrayList<Tuple> tuples) {
        this.tuples = tuples;
    }

    public static class Tuple implements Parcelable, Comparable<Tuple> {
        public static final Creator<Tuple> CREATOR = new Creator<Tuple>() {
            @Override
            public Tuple createFromParcel(Parcel in) {
                return new Tuple(in);
            }

            @Override
            public Tuple[] newArray(int size) {
                return new Tuple[size];
            }
        };

        private String label;
        private double value;
        private int order;

        public Tuple(String label, double value, int order) {
            this.label = label;
            this.value = value;
            this.order = order;
        }

        protected Tuple(Parcel in) {
            label = in.readString();
            value = in.readDouble();
            order = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeDouble(value);
            dest.writeInt(order);
        }

        /**
         * Orders tuples ascending by order. With orders 1 and 3, the first compares as 1 - 3 = -2
         * and sorts ahead.
         */
        @Override
        public int compareTo(Tuple tuple) {
            return this.getOrder() - tuple.getOrder();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }
}

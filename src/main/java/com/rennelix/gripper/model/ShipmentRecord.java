/*
 * Pairs a date string with a state string from a shipment's history and moves them through a
 * Parcel. The Parcel constructor reads the two strings in the order writeToParcel writes them. A
 * Shipment holds a list of these and writes each one through writeTypedList.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a shipment's history.
 */
public class ShipmentRecord implements Parcelable {
    public static final Creator<ShipmentRecord> CREATOR = new Creator<ShipmentRecord>() {
        @Override
        public ShipmentRecord createFromParcel(Parcel in) {
            return new ShipmentRecord(in);
        }

        @Override
        public ShipmentRecord[] newArray(int size) {
            return new ShipmentRecord[size];
        }
    };

    private String date;
    private String state;

    public ShipmentRecord(String date, String state) {
        this.date = date;
        this.state = state;
    }

    /**
     * Reads date, then state. Both are Strings, so a mismatch with writeToParcel would swap them
     * silently.
     */
    protected ShipmentRecord(Parcel in) {
        date = in.readString();
        state = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDate() {
        return date;
    }

    public String getState() {
        return state;
    }
}

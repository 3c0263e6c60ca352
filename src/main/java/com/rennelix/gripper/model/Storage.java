/*
 * Wraps a list of stored shipments so the list can be parcelled as a whole, with each element
 * written and rebuilt through StoredShipment's own parcel code.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Storage implements Parcelable {
    public static final Creator<Storage> CREATOR = new Creator<Storage>() {
        @Override
        public Storage createFromParcel(Parcel in) {
            return new Storage(in);
        }

        @Override
        public Storage[] newArray(int size) {
            return new Storage[size];
        }
    };

    private ArrayList<StoredShipment> storedShipments;

    /**
     * Keeps the given list itself, and both isEmpty and the parcel code work on that list.
     */
    public Storage(ArrayList<StoredShipment> storedShipments) {
        this.storedShipments = storedShipments;
    }

    protected Storage(Parcel in) {
        storedShipments = in.createTypedArrayList(StoredShipment.CREATOR);
    }

    /**
     * True when the list holds no shipments; the check reads the list directly and adds no state
     * of its own.
     */
    public boolean isEmpty() {
        return storedShipments.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(storedShipments);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<StoredShipment> getStoredShipments() {
        return storedShipments;
    }

    public void setStoredShipments(ArrayList<StoredShipment> storedShipments) {
        this.storedShipments = storedShipments;
    }
}

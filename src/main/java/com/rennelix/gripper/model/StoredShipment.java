/*
 * Describes one shipment held in storage and moves it across Parcel; its fields include an id, a
 * date string, a description, a piece count, a weight and a consolidated flag. writeToParcel emits
 * the eight fields in declaration order, and the Parcel constructor reads them back in that same
 * order with matching types. Adding or moving a field therefore means changing both places
 * together.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StoredShipment implements Parcelable {
    public static final Creator<StoredShipment> CREATOR = new Creator<StoredShipment>() {
        @Override
        public StoredShipment createFromParcel(Parcel in) {
            return new StoredShipment(in);
        }

        @Override
        public StoredShipment[] newArray(int size) {
            return new StoredShipment[size];
        }
    };

    private int id;
    /**
     * The date is kept as the string received, and nothing here parses or checks its format.
     */
    private String date;
    private String mwb;
    private String description;
    private int pieces;
    /**
     * The weight is a double with no unit attached in this class.
     */
    private double weight;
    private String fob;
    /**
     * This flag travels as one byte: writeToParcel sends 1 for true and 0 for false, and the
     * reader treats any nonzero byte as true.
     */
    private boolean consolidated;

    public StoredShipment(int id, String date, String mwb, String description, int pieces, double weight, String fob,
                          boolean consolidated) {
        this.id = id;
        this.date = date;
        this.mwb = mwb;
        this.description = description;
        this.pieces = pieces;
        this.weight = weight;
        this.fob = fob;
        this.consolidated = consolidated;
    }

    protected StoredShipment(Parcel in) {
        // The first read must be the int id because writeToParcel starts with it; any mismatch
        // shifts every later field.
        id = in.readInt();
        date = in.readString();
        mwb = in.readString();
        description = in.readString();
        pieces = in.readInt();
        weight = in.readDouble();
        fob = in.readString();
        consolidated = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(mwb);
        dest.writeString(description);
        dest.writeInt(pieces);
        dest.writeDouble(weight);
        dest.writeString(fob);
        dest.writeByte((byte) (consolidated ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMwb() {
        return mwb;
    }

    public void setMwb(String mwb) {
        this.mwb = mwb;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPieces() {
        return pieces;
    }

    public void setPieces(int pieces) {
        this.pieces = pieces;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getFob() {
        return fob;
    }

    public void setFob(String fob) {
        this.fob = fob;
    }

    public boolean isConsolidated() {
        return consolidated;
    }

    public void setConsolidated(boolean consolidated) {
        this.consolidated = consolidated;
    }
}

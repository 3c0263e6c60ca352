/*
 * Stores a shipment's fields together with its nested status and history, so the whole object can
 * cross a Parcel. writeToParcel writes the scalars, then the ShipmentStatus through
 * writeParcelable, the photos as a string list, and the records through each ShipmentRecord's own
 * writeToParcel. The Parcel constructor reads them back in exactly that order. Any change to one
 * sequence must be made to the other.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One shipment of the dashboard, with its status, photo URLs and history.
 */
public class Shipment implements Parcelable {
    public static final Creator<Shipment> CREATOR = new Creator<Shipment>() {
        @Override
        public Shipment createFromParcel(Parcel in) {
            return new Shipment(in);
        }

        @Override
        public Shipment[] newArray(int size) {
            return new Shipment[size];
        }
    };

    private int id;
    private String date;
    private String mwb;
    private ShipmentStatus status;
    private double weight;
    private int pieces;
    private String shipper;
    private String description;
    private String signature;
    private List<String> photos;
    private ArrayList<ShipmentRecord> records;

    public Shipment(int id, String date, String mwb, ShipmentStatus status, double weight, int pieces, String shipper,
                    String description, String signature, List<String> photos, ArrayList<ShipmentRecord> records) {
        this.id = id;
        this.date = date;
        this.mwb = mwb;
        this.status = status;
        this.weight = weight;
        this.pieces = pieces;
        this.shipper = shipper;
        this.description = description;
        this.signature = signature;
        this.photos = photos;
        this.records = records;
    }

    // Same order as writeToParcel.
    protected Shipment(Parcel in) {
        id = in.readInt();
        date = in.readString();
        mwb = in.readString();
        // The ShipmentStatus class loader lets the Parcel find the class whose name
        // writeParcelable stored ahead of the fields. If null was written, this reads back null.
        status = in.readParcelable(ShipmentStatus.class.getClassLoader());
        // weight is a double and must be read with readDouble. Reading it with any other size
        // would shift every later field.
        weight = in.readDouble();
        pieces = in.readInt();
        shipper = in.readString();
        description = in.readString();
        signature = in.readString();
        // createStringArrayList always yields an ArrayList, so photos comes back as an ArrayList
        // whatever List type the constructor was given.
        photos = in.createStringArrayList();
        // ShipmentRecord.CREATOR rebuilds each history entry, and the entries keep their written
        // order.
        records = in.createTypedArrayList(ShipmentRecord.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(mwb);
        dest.writeParcelable(status, flags);
        dest.writeDouble(weight);
        dest.writeInt(pieces);
        dest.writeString(shipper);
        dest.writeString(description);
        dest.writeString(signature);
        dest.writeStringList(photos);
        dest.writeTypedList(records);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDate() {
        return date;
    }

    public String getMwb() {
        return mwb;
    }

    public ShipmentStatus getStatus() {
        return status;
    }

    public double getWeight() {
        return weight;
    }

    public int getPieces() {
        return pieces;
    }

    public String getShipper() {
        return shipper;
    }

    public String getDescription() {
        return description;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public ArrayList<ShipmentRecord> getRecords() {
        return records;
    }
}

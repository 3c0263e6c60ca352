/*
 * Keeps a status id, name, progress and colour string, and moves them through a Parcel in the
 * order id, name, percent, color. The colour string becomes an Android colour int only when
 * getColor is called, so a malformed string fails there and not when the object is built.
 */
package com.rennelix.gripper.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shipment's state: its name, its progress in percent and the server's colour string.
 */
public class ShipmentStatus implements Parcelable {
    public static final Creator<ShipmentStatus> CREATOR = new Creator<ShipmentStatus>() {
        @Override
        public ShipmentStatus createFromParcel(Parcel in) {
            return new ShipmentStatus(in);
        }

        @Override
        public ShipmentStatus[] newArray(int size) {
            return new ShipmentStatus[size];
        }
    };

    private int id;
    private String name;
    private int percent;
    private String color;

    public ShipmentStatus(int id, String name, int percent, String color) {
        this.id = id;
        this.name = name;
        this.percent = percent;
        this.color = color;
    }

    /**
     * The int and string reads alternate here exactly as they are written. Any reordering misreads
     * every later field.
     */
    protected ShipmentStatus(Parcel in) {
        id = in.readInt();
        name = in.readString();
        percent = in.readInt();
        color = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(percent);
        dest.writeString(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns percent as stored. No clamping to 0..100 happens here.
     */
    public int getProgress() {
        return percent;
    }

    /**
     * Parses "#rrggbb" (or "rrggbb"); throws IllegalArgumentException on anything else.
     */
    public int getColor() {
        // Adds a missing leading '#' so both forms reach Color.parseColor; for example "ff0000"
        // becomes "#ff0000". A null color throws NullPointerException at startsWith, before any
        // parsing.
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }
}

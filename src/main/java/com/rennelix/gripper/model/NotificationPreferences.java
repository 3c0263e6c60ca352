/*
 * Stores four on/off notification switches (delivered, stored, in transit and scheduled delivery)
 * and moves them across Parcel as one byte each. Values can be built directly from booleans or
 * from integers, where any positive number means enabled. writeToParcel and the Parcel constructor
 * handle the flags in the same fixed order (delivered, stored, in transit, scheduled delivery),
 * and both sides must keep that order.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationPreferences implements Parcelable {
    public static final Creator<NotificationPreferences> CREATOR = new Creator<NotificationPreferences>() {
        @Override
        public NotificationPreferences createFromParcel(Parcel in) {
            return new NotificationPreferences(in);
        }

        @Override
        public NotificationPreferences[] newArray(int size) {
            return new NotificationPreferences[size];
        }
    };

    /**
     * These fields have package access, so other classes in this package can read and change them
     * without going through the setters.
     */
    boolean deliveredEnabled;
    boolean storedEnabled;
    boolean inTransitEnabled;
    boolean scheduledDeliveryEnabled;

    public NotificationPreferences(boolean deliveredEnabled, boolean storedEnabled, boolean inTransitEnabled,
                                   boolean scheduledDeliveryEnabled) {
        this.deliveredEnabled = deliveredEnabled;
        this.storedEnabled = storedEnabled;
        this.inTransitEnabled = inTransitEnabled;
        this.scheduledDeliveryEnabled = scheduledDeliveryEnabled;
    }

    /**
     * Treats only values above zero as enabled: 1 or 5 give true, while 0 and -1 give false.
     */
    public NotificationPreferences(int delivered, int stored, int inTransit, int scheduledDelivery) {
        deliveredEnabled = delivered > 0;
        storedEnabled = stored > 0;
        inTransitEnabled = inTransit > 0;
        scheduledDeliveryEnabled = scheduledDelivery > 0;
    }

    protected NotificationPreferences(Parcel in) {
        // Any nonzero byte reads as true, which matches writeToParcel writing 1 for true and 0 for
        // false.
        deliveredEnabled = in.readByte() != 0;
        storedEnabled = in.readByte() != 0;
        inTransitEnabled = in.readByte() != 0;
        scheduledDeliveryEnabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (deliveredEnabled ? 1 : 0));
        dest.writeByte((byte) (storedEnabled ? 1 : 0));
        dest.writeByte((byte) (inTransitEnabled ? 1 : 0));
        dest.writeByte((byte) (scheduledDeliveryEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isDeliveredEnabled() {
        return deliveredEnabled;
    }

    public void setDeliveredEnabled(boolean deliveredEnabled) {
        this.deliveredEnabled = deliveredEnabled;
    }

    public boolean isStoredEnabled() {
        return storedEnabled;
    }

    public void setStoredEnabled(boolean storedEnabled) {
        this.storedEnabled = storedEnabled;
    }

    public boolean isInTransitEnabled() {
        return inTransitEnabled;
    }

    public void setInTransitEnabled(boolean inTransitEnabled) {
        this.inTransitEnabled = inTransitEnabled;
    }

    public boolean isScheduledDeliveryEnabled() {
        return scheduledDeliveryEnabled;
    }

    public void setScheduledDeliveryEnabled(boolean scheduledDeliveryEnabled) {
        this.scheduledDeliveryEnabled = scheduledDeliveryEnabled;
    }
}

/*
 * Bundles a user, the delivery type names and cards offered, and the notification switches, so the
 * whole set can pass between Android components through Parcel. Each nested object is written and
 * read with its own parcel support, in the order user, delivery types, cards, notification
 * preferences. Both sides must keep that order.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Preferences implements Parcelable {
    public static final Creator<Preferences> CREATOR = new Creator<Preferences>() {
        @Override
        public Preferences createFromParcel(Parcel in) {
            return new Preferences(in);
        }

        @Override
        public Preferences[] newArray(int size) {
            return new Preferences[size];
        }
    };

    private User user;
    private ArrayList<String> availableDeliveryTypes;
    private ArrayList<Card> availableCards;
    /**
     * The constructor does not set this, so it stays null until setNotificationPreferences is
     * called.
     */
    private NotificationPreferences notificationPreferences;

    /**
     * The lists are kept as given, not copied, so later changes made by the caller show up here.
     */
    public Preferences(User user, ArrayList<String> availableDeliveryTypes, ArrayList<Card> availableCards) {
        this.user = user;
        this.availableDeliveryTypes = availableDeliveryTypes;
        this.availableCards = availableCards;
    }

    protected Preferences(Parcel in) {
        // Passes the class loader of each concrete type so that readParcelable can load the nested
        // class by name.
        user = in.readParcelable(User.class.getClassLoader());
        availableDeliveryTypes = in.createStringArrayList();
        availableCards = in.createTypedArrayList(Card.CREATOR);
        notificationPreferences = in.readParcelable(NotificationPreferences.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, 0);
        dest.writeStringList(availableDeliveryTypes);
        dest.writeTypedList(availableCards);
        dest.writeParcelable(notificationPreferences, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<String> getAvailableDeliveryTypes() {
        return availableDeliveryTypes;
    }

    public void setAvailableDeliveryTypes(ArrayList<String> availableDeliveryTypes) {
        this.availableDeliveryTypes = availableDeliveryTypes;
    }

    public ArrayList<Card> getAvailableCards() {
        return availableCards;
    }

    public void setAvailableCards(ArrayList<Card> availableCards) {
        this.availableCards = availableCards;
    }

    public NotificationPreferences getNotificationPreferences() {
        return notificationPreferences;
    }

    public void setNotificationPreferences(NotificationPreferences notificationPreferences) {
        this.notificationPreferences = notificationPreferences;
    }
}

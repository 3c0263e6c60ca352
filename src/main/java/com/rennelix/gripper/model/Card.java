/*
 * Holds an id and a name and moves them through an Android Parcel. The Parcel constructor reads
 * the two strings in the order writeToParcel writes them, and CREATOR hands that constructor to
 * the framework. equals and hashCode look only at id, so name plays no part when cards are used as
 * set members or map keys.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment card type offered by the server. Two cards are equal when their ids are.
 */
public class Card implements Parcelable {
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    private String id;
    private String name;

    public Card(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id, then name. This order must match writeToParcel, or the two fields come back
     * swapped.
     */
    protected Card(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Card)) {
            return false;
        }
        String otherId = ((Card) o).id;
        // Null-safe comparison: when id is null, the result is true only if the other id is also
        // null.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: every card with a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

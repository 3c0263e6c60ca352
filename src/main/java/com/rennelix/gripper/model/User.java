/*
 * Holds a profile with a nested Card and a Department and sends it through a Parcel. The Card
 * travels through writeParcelable and comes back through Card's CREATOR. The department is
 * flattened to its rawValue int and rebuilt with Department.withRawValue. All other fields are
 * single ints or strings, written and read in one shared order.
 */
package com.rennelix.gripper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's profile as /usuario returns it. card and department may be null.
 */
public class User implements Parcelable {
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    private int id;
    private Card card;
    private String cardLastFour;
    private String firstName;
    private String lastName;
    private String email;
    private String documentLabel;
    private String address;
    private Department department;
    private String phone;
    private String cellphone;
    private String deliveryType;

    public User(int id, Card card, String cardLastFour, String firstName, String lastName, String email,
                String documentLabel, String address, Department department, String phone, String cellphone,
                String deliveryType) {
        this.id = id;
        this.card = card;
        this.cardLastFour = cardLastFour;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.documentLabel = documentLabel;
        this.address = address;
        this.department = department;
        this.phone = phone;
        this.cellphone = cellphone;
        this.deliveryType = deliveryType;
    }

    // Same order as writeToParcel. A null department travels as raw value 0.
    protected User(Parcel in) {
        id = in.readInt();
        // Card's class loader lets the Parcel find Card's CREATOR. A card written as null reads
        // back as null.
        card = in.readParcelable(Card.class.getClassLoader());
        cardLastFour = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        documentLabel = in.readString();
        address = in.readString();
        // withRawValue returns null for 0 because no department has that raw value, so a null
        // department comes back null. Any other unknown raw value also becomes null.
        department = Department.withRawValue(in.readInt());
        phone = in.readString();
        cellphone = in.readString();
        deliveryType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(card, flags);
        dest.writeString(cardLastFour);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(documentLabel);
        dest.writeString(address);
        // Writes rawValue, not position. MONTEVIDEO is at position 9 but has raw value 1, so
        // mixing up the two would restore the wrong department.
        dest.writeInt(department == null ? 0 : department.rawValue());
        dest.writeString(phone);
        dest.writeString(cellphone);
        dest.writeString(deliveryType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        // A null first or last name prints as the text "null"; for example, first name A and a
        // null last name give "A null".
        return firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns documentLabel.
     */
    public String getCi() {
        return documentLabel;
    }

    public String getAddress() {
        return address;
    }

    public Department getDepartment() {
        return department;
    }

    public String getPhone() {
        return phone;
    }

    public String getCellphone() {
        return cellphone;
    }

    public String getDeliveryType() {
        return deliveryType;
    }

    public Card getCard() {
        return card;
    }

    public String getLastFourDigits() {
        return cardLastFour;
    }
}

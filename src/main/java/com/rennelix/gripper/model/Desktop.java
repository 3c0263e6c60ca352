/*
 * Groups a US address with a list of shipments, a storage flag and three counters as a plain
 * mutable bean with no parcel support.
 */
package com.rennelix.gripper.model;

import java.util.ArrayList;

public class Desktop {
    private USAddress usAddress;
    private ArrayList<Shipment> shipments;
    private boolean enableStorage;
    private int storedCount;
    private int pendingCount;
    private int ordersCount;

    /**
     * Only the address is supplied. Shipments starts as an empty list rather than null,
     * enableStorage starts false, and the three counts start at 0 until their setters are called.
     */
    public Desktop(USAddress usAddress) {
        this.usAddress = usAddress;
        shipments = new ArrayList<>();
    }

    public USAddress getUsAddress() {
        return usAddress;
    }

    public void setUsAddress(USAddress usAddress) {
        this.usAddress = usAddress;
    }

    /**
     * Returns the held list, not a copy, so additions by a caller change this object.
     */
    public ArrayList<Shipment> getShipments() {
        return shipments;
    }

    public void setShipments(ArrayList<Shipment> shipments) {
        this.shipments = shipments;
    }

    public boolean isEnableStorage() {
        return enableStorage;
    }

    public void setEnableStorage(boolean enableStorage) {
        this.enableStorage = enableStorage;
    }

    public int getStoredCount() {
        return storedCount;
    }

    public void setStoredCount(int storedCount) {
        this.storedCount = storedCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public void setOrdersCount(int ordersCount) {
        this.ordersCount = ordersCount;
    }
}

package com.rennelix.gripper.model;

/**
 * A product type of the calculator. toString gives the text, which the spinner shows.
 */
public class ProductType {
    private int id;
    private String text;

    public ProductType(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}

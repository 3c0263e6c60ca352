/*
 * Holds the inputs of a cost calculation, namely a cost, a delivery zone, a product type, a weight
 * and that weight's unit, as a mutable bean. Nested enums turn list positions into Unit and
 * Delivery values and expose a raw value for each.
 */
package com.rennelix.gripper.model;

public class CalculatorParameters {
    private float cost;
    private Delivery delivery;
    private ProductType productType;
    /**
     * The weight is a bare number whose meaning depends on the unit field, so the two should
     * change together.
     */
    private float weight;
    private Unit unit;

    public CalculatorParameters(float cost, Delivery delivery, ProductType productType, float weight, Unit unit) {
        this.cost = cost;
        this.delivery = delivery;
        this.productType = productType;
        this.weight = weight;
        this.unit = unit;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    /**
     * Each unit's integer raw value is not its list position: KILOGRAM has raw value 2 but comes
     * from fromPosition(0), and GRAM has raw value 0 but comes from position 2.
     */
    public enum Unit {
        KILOGRAM(2),
        POUND(1),
        GRAM(0);

        private final int rawValue;

        Unit(int rawValue) {
            this.rawValue = rawValue;
        }

        public int rawValue() {
            return rawValue;
        }

        /**
         * Maps positions 0, 1 and 2 to KILOGRAM, POUND and GRAM. Any other value, negative ones
         * included, throws IndexOutOfBoundsException.
         */
        public static Unit fromPosition(int position) {
            switch (position) {
                case 0: return KILOGRAM;
                case 1: return POUND;
                case 2: return GRAM;
                default: throw new IndexOutOfBoundsException();
            }
        }
    }

    public enum Delivery {
        MONTEVIDEO("Montevideo"),
        INTERIOR("Interior");

        private final String rawValue;

        Delivery(String rawValue) {
            this.rawValue = rawValue;
        }

        public String rawValue() {
            return rawValue;
        }

        /**
         * Maps 0 to MONTEVIDEO and 1 to INTERIOR, and any other position throws
         * IndexOutOfBoundsException; the raw value is the capitalised place name.
         */
        public static Delivery fromPosition(int position) {
            switch (position) {
                case 0: return MONTEVIDEO;
                case 1: return INTERIOR;
                default: throw new IndexOutOfBoundsException();
            }
        }
    }
}

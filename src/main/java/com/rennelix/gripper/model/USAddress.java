package com.rennelix.gripper.model;

import java.util.ArrayList;

/**
 * The user's US address as labelled lines. The list starts empty and callers add to it.
 */
public class USAddress {
    private ArrayList<Line> lines;

    public USAddress() {
        lines = new ArrayList<>();
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    public static class Line {
        private String label;
        private String value;

        public Line(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}

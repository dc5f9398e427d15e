package com.android.slidingmenu.model;

/**
 * Simple pair of an int value and a text label
 */
public class IntStringPair {
    public int index;
    public String label;

    public IntStringPair(int index, String label) {
        this.index = index;
        this.label = label;
    }
}

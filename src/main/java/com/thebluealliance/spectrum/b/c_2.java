package com.thebluealliance.spectrum.b;

/**
 * Holds one color int that is set once in the constructor; no setter exists.
 */
public class c_2 {

    private int a;

    public c_2(int color) {
        this.a = color;
    }

    public int a() {
        return a;
    }

}

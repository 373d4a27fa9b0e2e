/*
 * A named label with foreground and background colour values, serializable so it can be passed
 * whole. Its identity falls back to the name while no uid is set.
 */
package com.alvevik.collections.core.model;

import java.io.Serializable;

public class Label implements Serializable {
    private String uid;
    private String name;
    private int foregroundColour;
    private int backgroundColour;

    public Label() {}

    public int getBackgroundColour() { return backgroundColour; }
    public int getForegroundColour() { return foregroundColour; }
    public String getName() { return name; }

    /** Falls back to the name when no uid is set */
    public String getUid() { return uid == null ? name : uid; }

    public void setBackgroundColour(int colour) { this.backgroundColour = colour; }
    public void setForegroundColour(int colour) { this.foregroundColour = colour; }
    /**
     * Writes uid; setting null makes getUid return the name again.
     */
    public void setId(String id) { this.uid = id; }
    public void setName(String name) { this.name = name; }

    public Label(String uid, String name, int foregroundColour, int backgroundColour) {
        this.uid = uid;
        this.name = name;
        this.foregroundColour = foregroundColour;
        this.backgroundColour = backgroundColour;
    }

    /**
     * Copies the raw uid, so a label without one stays without one and still falls back to its
     * name.
     */
    public Label(Label label) {
        uid = label.uid;
        name = label.name;
        foregroundColour = label.foregroundColour;
        backgroundColour = label.backgroundColour;
    }
}

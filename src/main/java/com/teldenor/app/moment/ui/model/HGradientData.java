/*
 * Holds an int active value and an int speed, and HStrobeData extends it without adding fields, so
 * both types share these accessors.
 */
package com.teldenor.app.moment.ui.model;

public class HGradientData {
    private int active;
    private int speed;

    /**
     * Leaves both fields at zero until the setters fill them.
     */
    public HGradientData() {
    }

    public HGradientData(int active, int speed) {
        this.active = active;
        this.speed = speed;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}

/*
 * Holds one colour entry as plain fields: an x and y position, an int colour, and int active and
 * progress values.
 */
package com.teldenor.app.moment.ui.model;

public class HColorData {
    private float x;
    private float y;
    private int color;
    private int active;
    private int progress;

    /**
     * Leaves every field at zero, for callers that fill it in through the setters.
     */
    public HColorData() {
    }

    public HColorData(float x, float y, int color, int active, int progress) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.active = active;
        this.progress = progress;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}

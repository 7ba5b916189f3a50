/*
 * Holds one bubble's state as plain fields: a position, a diameter, int stepX and stepY, an angle,
 * and a label whose width and height callers supply, since nothing here measures text.
 */
package com.teldenor.app.moment.ui.model;

import android.graphics.RectF;

/**
 * One bubble of the bubble views: its place, size, step and label.
 */
public class BubbleInfo {
    private float diameter;
    private float x;
    private float y;
    /**
     * stepX and stepY are ints while the position is float, and only stepX has a setter, so stepY
     * stays as the constructor set it.
     */
    private int stepX;
    private int stepY;
    private String text;
    private float textWidth;
    private float textHeight;
    /**
     * Neither constructor takes it, so it is 0 until setAngle is called.
     */
    private float angle;
    /**
     * One RectF is reused by every getRect call rather than allocated per call.
     */
    private RectF rect = new RectF();

    public BubbleInfo() {
    }

    public BubbleInfo(float diameter, float x, float y, int stepX, int stepY, String text,
                      float textWidth, float textHeight) {
        this.diameter = diameter;
        this.x = x;
        this.y = y;
        this.stepX = stepX;
        this.stepY = stepY;
        this.text = text;
        this.textWidth = textWidth;
        this.textHeight = textHeight;
    }

    public RectF getRect() {
        // x and y are the top-left corner: x 10, y 20 and diameter 30 give left 10, top 20, right
        // 40, bottom 50. The same RectF comes back each time, so a result that a caller holds
        // changes on the next call.
        rect.set(x, y, x + diameter, y + diameter);
        return rect;
    }

    public float getDiameter() {
        return diameter;
    }

    public void setDiameter(float diameter) {
        this.diameter = diameter;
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

    public int getStepX() {
        return stepX;
    }

    public void setStepX(int stepX) {
        this.stepX = stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getTextWidth() {
        return textWidth;
    }

    public void setTextWidth(float textWidth) {
        this.textWidth = textWidth;
    }

    public float getTextHeight() {
        return textHeight;
    }

    public void setTextHeight(float textHeight) {
        this.textHeight = textHeight;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}

/*
 * An HGradientData under its own type, adding no fields or behaviour.
 */
package com.teldenor.app.moment.ui.model;

public class HStrobeData extends HGradientData {

    public HStrobeData() {
    }

    public HStrobeData(int active, int speed) {
        super(active, speed);
    }
}

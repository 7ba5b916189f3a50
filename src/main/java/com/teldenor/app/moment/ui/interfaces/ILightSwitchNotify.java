/*
 * Callback through which a light switch reports whether it is now on.
 */
package com.teldenor.app.moment.ui.interfaces;

public interface ILightSwitchNotify {

    void onStatus(boolean isOn);
}

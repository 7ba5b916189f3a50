/*
 * Pairs a device name, fixed at construction, with a connection State that setState can change.
 */
package com.teldenor.app.moment.ui.model;

public class DeviceInfo {
    public enum State {
        STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_FORBID_CONNECT,
        STATE_FORBID_CONNECT_AND_NOT_SCAN
    }

    private String name;
    private State state;

    public DeviceInfo(String name) {
        // A device known only by its name starts out STATE_DISCONNECTED.
        this(name, State.STATE_DISCONNECTED);
    }

    public DeviceInfo(String name, State state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}

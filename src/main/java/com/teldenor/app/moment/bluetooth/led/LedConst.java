/*
 * Collects the byte codes and device names that the LED manager and its callers use to build strip
 * commands and to read state replies.
 */
package com.teldenor.app.moment.bluetooth.led;

/**
 * generic protocol
 * hexadecimal
 */
public final class LedConst {

    public static final int WRITE_INTERVAL_TIME = 100;

    /**
     * header
     */
    public final static String DEVICE_PREFIX = "Triones-";
    /**
     * LedManager's writeBytes, disconnect and close compare the given name to this exactly, and on
     * a match repeat the action for every connected device.
     */
    public final static String DEVICE_ALL = "Triones-All";

    public static final byte KEY_LED_RUN = 0x20;
    public static final byte KEY_LED_PAUSE = 0x21;
    public static final byte KEY_LED_ON = 0x23;
    public static final byte KEY_LED_OFF = 0x24;

    /**
     * mode
     */
    public static final byte MODE_NONE = 0x41;
    public static final byte MODE_MANUAL = 0x39;
    public static final byte MODE_MUSIC = 0x43;
    public static final byte MODE_TEST = 0x50;
    /**
     * Byte values passed to setMode. The strobe list is not in numeric order, because 0x38 sits
     * between 0x33 and 0x34, so a code cannot be computed from a list index.
     */
    public static final byte[] MODE_GRADIENT = new byte[] { 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b,
            0x2c, 0x2d, 0x2e, 0x2f };
    public static final byte[] MODE_STROBE = new byte[] { 0x30, 0x31, 0x32, 0x33, 0x38, 0x34, 0x35,
            0x36, 0x37 };

    /**
     * Inclusive speed range, the same 1 to 31 range that LedState reports.
     */
    public static final byte SPEED_VALUE_MIN = 1;
    public static final byte SPEED_VALUE_MAX = 31;

    public static final byte CHANGING_GRADUAL = 0x3a;
    public static final byte CHANGING_JUMP = 0x3b;
    public static final byte CHANGING_FLASH = 0x3c;

    /**
     * manual
     */
    public static final byte SET_RGB_FLAG = (byte) 0xf0;
    public static final byte SET_WARM_FLAG = 0x0f;

}

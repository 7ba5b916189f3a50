/*
 * Holds the last 12-byte state reply from a strip as separate fields; set fills them and the
 * getters read them back.
 */
package com.teldenor.app.moment.bluetooth.led;

/**
 * 灯当前状态
 * formaten：<br/>
 *     序号  含义 取值
 *     1	包头
 *     2	设备号
 *     3	开，关机状态 0x23--开，0x24--关
 *     4	灯条模式 设置的某个模式对应的编号
 *     5	灯条当前的状态 0x21--暂停,0x20--运行,
 *     6	速度 运行效果的速度(1~31)
 *     7	R值	0~255
 *     8	G值	0~255
 *     9	W值	0~255
 *     10	B值	0~255
 *     11	版本号
 *     12	包尾
 */
public class LedState {

    private byte head;
    private byte id;
    private byte onOff;
    private byte mode;
    private byte isRun;
    private byte speed;
    private byte red;
    private byte green;
    private byte blue;
    private byte warm;
    private byte version;
    private byte end;

    /**
     * Only an array of exactly 12 bytes is applied. Null or any other length is ignored, and the
     * previous values, initially all zero, remain. Index 8 is read as warm and index 9 as blue, so
     * W comes before B.
     */
    public void set(byte[] states) {
        if(states != null && states.length == 12) {
            head = states[0];
            id = states[1];
            onOff = states[2];
            mode = states[3];
            isRun = states[4];
            speed = states[5];
            red = states[6];
            green = states[7];
            warm = states[8];
            blue = states[9];
            version = states[10];
            end = states[11];
        }
    }

    /**
     * Getters return signed Java bytes, so 0xff reads as -1; mask with 0xff to get the 0 to 255
     * range.
     */
    public byte getHead() { return head; }

    public byte getId() { return id; }

    public byte getOnOff() { return onOff; }

    public byte getMode() { return mode; }

    public byte getIsRun() { return isRun; }

    public byte getSpeed() { return speed; }

    public byte getRed() { return red; }

    public byte getGreen() { return green; }

    public byte getBlue() { return blue; }

    public byte getWarm() { return warm; }

    public byte getVersion() { return version; }

    public byte getEnd() { return end; }
}

/*
 * Defines how callers control Bluetooth LE LED strips. A caller scans, registers a listener for
 * connection and operation status, connects to a strip by its advertised name, and then sends
 * color, manual color sequence, mode, key and state-query commands to that name. Every command is
 * addressed by device name rather than by a device object. The boolean results report whether the
 * request could be sent, not what the strip then did.
 */
package com.teldenor.app.moment.bluetooth.led;

import com.teldenor.app.moment.bluetooth.BluetoothLeListener;

public interface ILedManager {
	public boolean isScanning();
	/**
	 * Both scan calls return whether the request was accepted; isScanning reports whether a scan
	 * is currently running.
	 */
	public boolean startScan();
	public boolean stopScan();

	/**
	 * Register call back to Manager when the status have changed
	 * The listener will receiver change in status and operate status
	 * @param listener
	 */
	public boolean addListener(BluetoothLeListener listener);

    /**
     * A call is placed to unregister listener to this Manager
     * @param listener
     */
    public boolean deleteListener(BluetoothLeListener listener);

    /**
     * 指定连接蓝牙设备
     * @param name 设备名称
     * @return true:提交请求成功，false:提交请求失败
     */
	public boolean connectDevice(String name);

    /**
     * 修改RGB颜色和白色数值
     * @param name 设备名称
     * @param r R值
     * @param g G值
     * @param b B值
     * @param warm W值
     * @param changing 状态标志位
     * @return true:操作成功，false:操作失败
     */
	public boolean setColorAndWarm(String name, byte r, byte g, byte b, byte warm, byte changing);

    /**
     * 配置手动颜色模式
     * @param name 设备名称
     * @param colors 颜色集合
     * @param jumpTime 跳变时间
     * @param changing 渐变和跳变标志位
     * @return true:操作成功，false:操作失败
     */
	public boolean setManual(String name, byte[] colors, byte jumpTime, byte changing);

    /**
     * 设定渐变和动态点色模式
     * @param name 设备名称
     * @param hexMode 模式
     * @param speed 速度
     * @return true:操作成功，false:操作失败
     */
	public boolean setMode(String name, byte hexMode, byte speed);

    /**
     * 发送按键指令
     * @param name 设备名称
     * @param key 按键值
     * @return true:操作成功，false:操作失败
     */
	public boolean setKey(String name, byte key);

    /**
     * 设备状态查询
     * @param name 设备名称
     * @return true:操作成功，false:操作失败
     */
	public boolean queryState(String name);

    /**
     * 断开指定灯条的蓝牙服务
     * @param name 指定灯条名称
     */
    public void disconnect(String name);

    /**
     * 断开指定灯条的GATT服务关闭蓝牙。重新连接需要重新注册
     * callback，否则无响应Callback
     * @param name 指定灯条名称
     */
	public void close(String name);
}

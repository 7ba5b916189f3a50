/*
 * Contract for the host activity: numeric request codes for permission prompts, plus calls to
 * switch or insert a device by address, set two pagers' pages, toggle the left drawer, allow
 * vertical paging and request a permission.
 */
package com.teldenor.app.moment.ui.interfaces;

public interface IMainActivity {

    int PERMISSION_REQUEST_BLUETOOTH            = 0x00000001; // 请求启用蓝牙
    int PERMISSION_REQUEST_BLUETOOTH_ADMIN      = 0x00000002; // 请求管理蓝牙权限
    int PERMISSION_REQUEST_RECORD_AUDIO         = 0x00000003; // 请求录音权限
    int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 0x00000004;
    int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 0x00000005;

    void switchDevice(String addr, boolean insert);
    void setCurrentHPager(int page);
    void setCurrentVPager(int page);

    void switchLeftDrawer();

    void canScrollVPager(boolean isCan);

    void reqPermission(String permission, int code);
}

package com.weldator.lockcore.ble;

import com.clj.fastble.data.BleDevice;

/**
 * Base for listeners registered with BleService.setCallBack under a string key. Every method is
 * empty, so a subclass overrides only the events it needs. Each event is sent to every registered
 * callback. For int results, 0 means success. Apart from onCommonResult, the service replaces
 * device failure codes with fixed values such as 3 or 4.
 */
public abstract class BleCallback {

    /***
     * 展示搜索到的设备
     * @param device 传入搜索到的device对象
     */
    public void onDeviceFound(BleDevice device) {
    }

    /***
     * 连接成功
     */
    public void onConnected() {
    }

    /***
     * 断开连接函数
     */
    public void onDisconnected() {
    }

    /***
     * 连接失败
     * @param msg
     */
    public void onConnectionError(String msg) {
    }

    /***
     * 通用操作结果
     * @param result 传入结果，0表示成功，其他值为设备返回的错误码
     */
    public void onCommonResult(int result) {
    }

    /***
     * 操作开锁的结果
     * @param result 传入开锁结果，num=0表示开锁成功，num!=0表示开锁失败
     */
    public void onOpenLockResult(int result) {
    }

    /***
     * 展示电池电量值
     * @param isSuccess
     * @param result    传入电池电量值
     */
    public void onBatteryValue(boolean isSuccess, int result) {
    }

    /***
     * 展示软件版本号
     * @param isSuccess
     * @param version    传入软件版本号字符串
     */
    public void onSoftVersion(boolean isSuccess, String version) {
    }

    /***
     * 判断管理员密码是否可用
     * @param result   传入结果，num=0表示管理员密码可用，num=3表示密码错误
     */
    public void onCheckAdminResult(int result) {
    }


    /***
     *  设置智能锁密码
     * @param result
     */
    public void onSetLockPassword(int result) {
    }

    /***
     *  设置管理员密码
     * @param result
     */
    public void onSetAdminPassword(int result) {
    }


    /***
     *       设备名称
     * @param result 传入结果，num=0表示成功，num != 0 表示失败
     */
    public void onNameChanged(int result) {
    }

    /***
     * 使用临时密码开锁
     * @param result 传入操作结果，num=0表示成功，num=3密码错误、num=4密码时间过期
     */
    public void onOpenWithTempPassword(int result) {
    }

    /***
     * 展示硬件版本号
     * @param isSuccess
     * @param version    传入硬件版本号字符串
     */
    public void onHardwareVersion(boolean isSuccess, String version) {
    }

}

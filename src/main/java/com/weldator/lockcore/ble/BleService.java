/*
 * Runs an Android service that drives one Bluetooth LE lock: it scans for devices advertising the
 * lock's service, connects by MAC address, turns on notifications, then exchanges AES-encrypted
 * command packets and passes each result to every registered BleCallback. Control starts with
 * onCreate or init creating the BleManager, then startScan and connectDevice; the notify callback
 * stores the connected device and reports onConnected. Each notification goes through
 * onDataReceived, where a key frame sets aesKey and later frames are decrypted and sent to
 * callbacks by command byte. Opening the lock and opening it with a temporary password each take
 * two round trips: the first reply triggers a follow-up write, and the second reply carries the
 * result. The fields bleDevice, aesKey, tempPassword, pendingRead and lockStatus are shared
 * between the public request methods and the asynchronous BLE callbacks.
 */
package com.weldator.lockcore.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.weldator.lockcore.utils.AesUtils;
import com.weldator.lockcore.utils.CommandPacket;
import com.weldator.lockcore.utils.HexUtils;
import com.weldator.lockcore.utils.SdkLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class BleService extends Service {

    static {
        // Loads the native library that backs getTempPwd; if it can't be loaded, initialising this
        // class fails with UnsatisfiedLinkError.
        System.loadLibrary("com_weldator_lib");
    }

    /**
     * Set only when notifications are enabled and cleared on disconnect, so every command or read
     * sent before connection completes targets a null device.
     */
    private BleDevice bleDevice;
    private BleManager bleManager;
    /**
     * Session key taken from the device's key frame; every encrypt and decrypt after that uses it,
     * so no command may be sent before that frame arrives.
     */
    private byte[] aesKey;
    /**
     * Kept from openWithTempPassword until the 0x54 reply arrives and is sent as the second step;
     * calling that method again before then replaces it.
     */
    private String tempPassword;
    /**
     * Listeners keyed by caller-chosen strings; registering under an existing key replaces the
     * earlier listener, and each event goes to all values in HashMap order.
     */
    private Map<String, BleCallback> callbacks = new HashMap<>();

    /**
     * Selects which callback a characteristic read reports to: 1 battery, 2 software version, 3
     * hardware version; 0 matches none.
     */
    private int pendingRead = 0;
    private String serviceUuid = null;
    private String notifyUuid = null;
    private String writeUuid = null;
    /**
     * True means locked and false means open; the field starts true and changes only on status
     * frames or a successful open result.
     */
    private boolean lockStatus = true;

    /***
     * 开启数据接受任务
     * @param bleDevice
     */
    private void enableNotify(final BleDevice bleDevice) {
        // A null UUID from init falls back to this default; writeCommand and startScan use the
        // same service default, so all three must stay in step.
        String serviceUuidStr = serviceUuid;
        if (serviceUuid == null) {
            serviceUuidStr = "21b40001-cdce-4a6a-8cc3-df7e6b8ec52c";
        }
        String notifyUuidStr = notifyUuid;
        if (notifyUuid == null) {
            notifyUuidStr = "21b40003-cdce-4a6a-8cc3-df7e6b8ec52c";
        }
        bleManager.notify(bleDevice, serviceUuidStr, notifyUuidStr, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // The device is stored only once notifications work, which is also the point at
                // which listeners are told the connection is ready.
                BleService.this.bleDevice = bleDevice;
                SdkLog.log("onNotifySuccess");
                for (BleCallback callback : callbacks.values()) {
                    callback.onConnected();
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                SdkLog.log("onNotifyFailure: " + exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                onDataReceived(data);
            }
        });
    }

    /***
     * 读取特征值
     * @param bleDevice
     * @param serviceUuid
     * @param characterUuid
     */
    private void readCharacteristic(BleDevice bleDevice, String serviceUuid, String characterUuid) {
        // The reply belongs to the read asked for now, whatever is asked before it comes.
        final int read = pendingRead;
        // Both branches choose the listener method from the captured code, so a read started with
        // code 2 reports to onSoftVersion even if pendingRead changes meanwhile.
        bleManager.read(bleDevice, serviceUuid, characterUuid, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (read == 1) {
                    for (BleCallback callback : callbacks.values()) {
                        // The first byte is a signed Java byte, so values 0 to 127 arrive
                        // unchanged and anything above 127 arrives negative.
                        callback.onBatteryValue(true, data[0]);
                    }
                }
                if (read == 2) {
                    // Turns the raw bytes into hex text and then back into a string, which yields
                    // the characters the device stored.
                    String s = HexUtils.hexToString(HexUtils.bytesToHex(data));
                    for (BleCallback callback : callbacks.values()) {
                        callback.onSoftVersion(true, s);
                    }
                }
                if (read == 3) {
                    String s = HexUtils.hexToString(HexUtils.bytesToHex(data));
                    for (BleCallback callback : callbacks.values()) {
                        callback.onHardwareVersion(true, s);
                    }
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                SdkLog.log("onReadFailure: " + exception.toString());
                if (read == 1) {
                    for (BleCallback callback : callbacks.values()) {
                        callback.onBatteryValue(false, 0);
                    }
                }
                if (read == 2) {
                    for (BleCallback callback : callbacks.values()) {
                        callback.onSoftVersion(false, null);
                    }
                }
                if (read == 3) {
                    for (BleCallback callback : callbacks.values()) {
                        callback.onHardwareVersion(false, null);
                    }
                }
            }
        });
    }

    /***
     * 向蓝牙发送命令
     * @param bleDevice
     * @param cmd
     */
    private void writeCommand(BleDevice bleDevice, byte[] cmd) {
        String serviceUuidStr = serviceUuid;
        if (serviceUuid == null) {
            serviceUuidStr = "21b40001-cdce-4a6a-8cc3-df7e6b8ec52c";
        }
        String writeUuidStr = writeUuid;
        if (writeUuid == null) {
            writeUuidStr = "21b40002-cdce-4a6a-8cc3-df7e6b8ec52c";
        }
        // Only a failed write is logged; no listener is told, so the caller sees a failure only as
        // a missing reply.
        bleManager.write(bleDevice, serviceUuidStr, writeUuidStr,
                cmd, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        SdkLog.log("onWriteFailure: " + exception.toString());
                    }
                });
    }

    /***
     * 处理返回数据接口
     * @param data
     */
    private void onDataReceived(byte[] data) {
        // A byte value of -128 is 0x80, which marks the plain-text frame carrying the session key;
        // every other frame is treated as encrypted.
        if (data[2] == -128) {
            SdkLog.log("AES Key received");
            byte[] keyData = new byte[16];
            // The first byte selects where the 16 key bytes start: 21 means offset 4, 20 means
            // offset 3.
            if (data[0] == 21) {
                System.arraycopy(data, 4, keyData, 0, 16);
            } else if (data[0] == 20) {
                System.arraycopy(data, 3, keyData, 0, 16);
            }
            aesKey = keyData;
            // Right after storing the key, command 0x30 is built and sent encrypted with that same
            // key.
            byte[] bytes = CommandPacket.build((byte) 0x30, null, null);
            SdkLog.log("cmd: " + HexUtils.bytesToHex(bytes));
            writeCommand(bleDevice, AesUtils.crypt(bytes, Cipher.ENCRYPT_MODE, keyData));
        } else {
            // The decrypted frame puts the reply code at index 2 and the status at index 3, where
            // 0 means success.
            byte[] bytes = AesUtils.crypt(data, Cipher.DECRYPT_MODE, aesKey);
            // Status frames with code 0x59 are not logged; every other decrypted frame is logged
            // in hex.
            if (bytes[2]!=0x59){
                SdkLog.log("receive: " + HexUtils.bytesToHex(bytes));
            }
            switch (bytes[2]) {
                // The cast is needed because the switch value is a signed byte: 0xA1 as an int is
                // 161, which is outside the byte range, and as a byte it is -95.
                case (byte) 0xA1:
                    /***
                     * 通用结果
                     */
                    if (bytes[3] == 0) {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onCommonResult(0);
                        }
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            // Only this generic reply passes the device's own error code through;
                            // the other replies replace a failure with a fixed code such as 3 or
                            // 4.
                            callback.onCommonResult(bytes[3]);
                        }
                    }
                    break;
                case 0x50:
                    /***
                     * 设置智能锁密码
                     */
                    if (bytes[3] == 0) {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onSetLockPassword(0);
                        }
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onSetLockPassword(3);
                        }
                    }
                    break;
                case 0x51:
                    /***
                     * 设置管理员密码
                     */
                    if (bytes[3] == 0) {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onSetAdminPassword(0);
                        }
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onSetAdminPassword(3);
                        }
                    }
                    break;
                case 0x59:
                    /***
                     * 锁状态
                     */
                    if (bytes[3] == 0) {
                        // A status frame with a non-zero status byte, or a state byte other than 0
                        // or 1, leaves lockStatus as it was.
                        if (bytes[4] == 0) {
                            lockStatus = false;
                        } else if (bytes[4] == 1) {
                            lockStatus = true;
                        }
                    }
                    break;
                case 0x5B:
                    /***
                     * 设置设备名称
                     */
                    if (bytes[3] == 0) {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onNameChanged(0);
                        }
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onNameChanged(4);
                        }
                    }
                    break;
                case 0x52:
                    /***
                     * 普通开锁
                     */
                    if (bytes[3] == 0) {
                        // First step of a normal open succeeded, so command 5 is sent; the final
                        // outcome comes back later as reply 0x55.
                        byte[] command = CommandPacket.build((byte) 5, null, null);
                        SdkLog.log("cmd: " + HexUtils.bytesToHex(command));
                        writeCommand(bleDevice, AesUtils.crypt(command, Cipher.ENCRYPT_MODE, aesKey));
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            // Failure at the first step reports 3, while failure at the second
                            // step (0x55) reports 4, so listeners can tell which step failed.
                            callback.onOpenLockResult(3);
                        }
                    }
                    break;
                case 0x55:
                    /***
                     * 普通开锁结果，成功后锁状态置为已开
                     */
                    if (bytes[3] == 0) {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onOpenLockResult(0);
                        }
                        // A successful open marks the lock as open, which getLockStatus then
                        // reports as 0 until a status frame says otherwise.
                        lockStatus = false;
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onOpenLockResult(4);
                        }
                    }
                    break;
                case 0x53:
                    /***
                     * 管理员密码校验
                     */
                    if (bytes[3] == 0) {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onCheckAdminResult(0);
                        }
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onCheckAdminResult(3);
                        }
                    }
                    break;
                case 0x54:
                    /***
                     * 临时密码开锁
                     */
                    if (bytes[3] == 0) {
                        // Second step of a temporary-password open: the password saved by
                        // openWithTempPassword is sent with command 6.
                        byte[] command = CommandPacket.build((byte) 6, tempPassword, null);
                        SdkLog.log("cmd: " + HexUtils.bytesToHex(command));
                        writeCommand(bleDevice, AesUtils.crypt(command, Cipher.ENCRYPT_MODE, aesKey));
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            // A rejected first step reports 4, which BleCallback documents as an
                            // expired password time, while a rejected second step reports 3.
                            callback.onOpenWithTempPassword(4);
                        }
                    }
                    break;
                case 0x56:
                    /***
                     * 临时密码开锁结果
                     */
                    if (bytes[3] == 0) {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onOpenWithTempPassword(0);
                        }
                    } else {
                        for (BleCallback callback : callbacks.values()) {
                            callback.onOpenWithTempPassword(3);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Backed by the native library loaded in the static block; it takes an int timestamp and
     * returns the password as an int.
     */
    private native int getTempPwd(int timestamp);

    /***
     * 开始扫描蓝牙设备
     * @param scanTimeOut
     */
    public void startScan(long scanTimeOut) {
        SdkLog.log("ScanSate: " + bleManager.getScanSate());
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        // The timeout is handed to the library's scan rule, and the filter below keeps only
        // devices that advertise the lock service UUID.
        builder.setScanTimeOut(scanTimeOut);
        String serviceUuidStr = serviceUuid;
        if (serviceUuid == null) {
            serviceUuidStr = "21b40001-cdce-4a6a-8cc3-df7e6b8ec52c";
        }
        UUID[] serviceUuids = new UUID[1];
        serviceUuids[0] = UUID.fromString(serviceUuidStr);
        builder.setServiceUuids(serviceUuids);
        BleScanRuleConfig scanRule =builder.build();
        bleManager.initScanRule(scanRule);
        // Each device is reported to listeners as soon as it is seen; the final list in
        // onScanFinished is ignored, so listeners must collect results themselves.
        bleManager.scan(new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }

            @Override
            public void onScanStarted(boolean success) {
                SdkLog.log("onScanStarted: " + success);
            }

            @Override
            public void onScanning(BleDevice result) {
                SdkLog.log("BleDevice: " + result.getName());
                for (BleCallback callback : callbacks.values()) {
                    callback.onDeviceFound(result);
                }
            }
        });
        SdkLog.log("ScanSate: " + bleManager.getScanSate());
    }

    /***
     * 停止扫描蓝牙设备
     */
    public void stopScan() {
        bleManager.cancelScan();
        SdkLog.log("ScanSate: " + bleManager.getScanSate());
    }

    /***
     * 连接扫描到的蓝牙设备
     * @param mac
     */
    public void connectDevice(String mac) {
        SdkLog.log("DeviceMac: " + mac);
        // On success the connection moves to enableNotify, and onConnected is fired only after
        // notifications are enabled, not at this point.
        bleManager.connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                SdkLog.log("onConnectFail: " + exception.getDescription());
                for (BleCallback callback : callbacks.values()) {
                    callback.onConnectionError(exception.getDescription());
                }
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                SdkLog.log("onConnectSuccess");
                enableNotify(device);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                SdkLog.log("onDisConnected");
                // Listeners run before bleDevice is cleared; lockStatus is kept, but getLockStatus
                // returns -1 once bleDevice is null.
                for (BleCallback callback : callbacks.values()) {
                    callback.onDisconnected();
                }
                bleDevice = null;
            }
        });
    }

    /***
     * 断开连接
     */
    public void disConnect() {
        // Uses the stored device, which is null before notifications were enabled or after a
        // disconnect.
        bleManager.disconnect(bleDevice);
    }

    /***
     * 判断蓝牙是否已连接
     * @param mac
     * @return
     */
    public boolean isConnected(String mac) {
        return bleManager.isConnected(mac);
    }

    /***
     * 获得蓝牙硬件版本
     */
    public void getHardwareVersion() {
        // These UUIDs are the standard Bluetooth Device Information service and its hardware
        // revision characteristic; the code is set just before the read so the callback can
        // capture it.
        pendingRead = 3;
        readCharacteristic(bleDevice, "0000180A-0000-1000-8000-00805f9b34fb", "00002A27-0000-1000-8000-00805f9b34fb");
    }

    /***
     * 获取软件版本
     */
    public void getSoftVersion() {
        pendingRead = 2;
        readCharacteristic(bleDevice, "0000180A-0000-1000-8000-00805f9b34fb", "00002A28-0000-1000-8000-00805f9b34fb");
    }

    /***
     * 获取电池电量
     */
    public void getBatteryValue() {
        pendingRead = 1;
        // The standard Battery service and Battery Level characteristic; code 1 routes the result
        // to onBatteryValue.
        readCharacteristic(bleDevice, "0000180F-0000-1000-8000-00805f9b34fb", "00002A19-0000-1000-8000-00805f9b34fb");
    }

    /***
     * 开锁
     * @param password
     */
    public void openLock(String password) {
        // Command 2 with the password starts the two-step open: a success reply 0x52 triggers
        // command 5, and reply 0x55 carries the result.
        byte[] bytes = CommandPacket.build((byte) 2, password, null);
        SdkLog.log("cmd: " + HexUtils.bytesToHex(bytes));
        writeCommand(bleDevice, AesUtils.crypt(bytes, Cipher.ENCRYPT_MODE, aesKey));
    }

    /***
     * 判断管理员密码
     * @param adminPasswd
     */
    public void checkAdminPassword(String adminPasswd) {
        byte[] bytes = CommandPacket.build((byte) 3, adminPasswd, null);
        SdkLog.log("cmd: " + HexUtils.bytesToHex(bytes));
        writeCommand(bleDevice, AesUtils.crypt(bytes, Cipher.ENCRYPT_MODE, aesKey));
    }

    /***
     * 临时密码开锁流程
     * @param password
     */
    public void openWithTempPassword(String password) {
        tempPassword = password;
        // Sends the current time in whole seconds as text, for example 1234567890123 ms becomes
        // "1234567890"; the password itself goes only after reply 0x54.
        byte[] bytes = CommandPacket.build((byte) 4, String.valueOf(new Date().getTime() / 1000), null);
        SdkLog.log("cmd: " + HexUtils.bytesToHex(bytes));
        writeCommand(bleDevice, AesUtils.crypt(bytes, Cipher.ENCRYPT_MODE, aesKey));
    }

    /***
     * 更改密码
     * @param oldPassword
     * @param newPassword
     */
    public void setLockPassword(String oldPassword, String newPassword) {
        // Command 0 carries both old and new password; the reply 0x50 maps any failure to code 3
        // in onSetLockPassword.
        byte[] bytes = CommandPacket.build((byte) 0, oldPassword, newPassword);
        SdkLog.log("cmd: " + HexUtils.bytesToHex(bytes));
        writeCommand(bleDevice, AesUtils.crypt(bytes, Cipher.ENCRYPT_MODE, aesKey));
    }

    /***
     *更改管理员密码
     * @param oldPassword
     * @param newPassword
     */
    public void setAdminPassword(String oldPassword, String newPassword) {
        byte[] bytes = CommandPacket.build((byte) 1, oldPassword, newPassword);
        SdkLog.log("cmd: " + HexUtils.bytesToHex(bytes));
        writeCommand(bleDevice, AesUtils.crypt(bytes, Cipher.ENCRYPT_MODE, aesKey));
    }

    /***
     *更改设备名称
     * @param newDeviceName
     */
    public void changeDeviceName(String newDeviceName) {
        // Command 11; reply 0x5B reports 0 on success and 4 on any failure through onNameChanged.
        byte[] bytes = CommandPacket.build((byte) 11, newDeviceName, null);
        SdkLog.log("cmd: " + HexUtils.bytesToHex(bytes));
        writeCommand(bleDevice, AesUtils.crypt(bytes, Cipher.ENCRYPT_MODE, aesKey));
    }

    public String getTempPassword(String timestamp) {
        // Integer.parseInt throws NumberFormatException for non-numeric text or for values above
        // 2147483647, so the timestamp must be in seconds, not milliseconds.
        int timestampInt = Integer.parseInt(timestamp);
        int temp = getTempPwd(timestampInt);
        return String.valueOf(temp);
    }

    /***
     * 判断蓝牙状态
     * @return
     */
    public boolean isBlueEnable() {
        return bleManager.isBlueEnable();
    }

    public BleScanState getScanstate() {
        return bleManager.getScanSate();
    }

    public boolean isSupportBle() {
        return bleManager.isSupportBle();
    }

    /**
     * Adding or removing a listener from inside a callback while a dispatch loop is running throws
     * ConcurrentModificationException.
     */
    public void setCallBack(BleCallback callback, String key) {
        callbacks.put(key, callback);
    }

    public void removeCallBack(String key) {
        callbacks.remove(key);
    }

    /**
     * Creates the BleManager only if onCreate has not already done so; a null argument makes that
     * UUID use its built-in default.
     */
    public void init(String serviceUuid, String notifyUuid, String writeUuid) {
        if (bleManager == null) {
            bleManager = BleManager.getInstance();
            bleManager.init(getApplication());
        }
        this.serviceUuid = serviceUuid;
        this.notifyUuid = notifyUuid;
        this.writeUuid = writeUuid;
    }

    public void setConnectTimeout(long time) {
        bleManager.setConnectOverTime(time);
    }

    /**
     * Returns -1 when no device is stored or the stored device is not connected, otherwise 1 for
     * locked and 0 for open, taken from the cached lockStatus.
     */
    public int getLockStatus() {
        if (bleDevice == null)
            return -1;
        if (isConnected(bleDevice.getMac())) {
            if (lockStatus) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (bleManager == null) {
            bleManager = BleManager.getInstance();
            bleManager.init(getApplication());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but all of them expose this same service instance, so it
        // is usable only by clients in the same process.
        return new LocalBinder();
    }


    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }
}

/* Stand-in for FastBle's BleGattCallback (com.clj.fastble, under the obfuscated name the weldator SDK calls). */
package com.clj.fastble.b;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.c.a;
import com.clj.fastble.data.BleDevice;

public abstract class b {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice device, a exception);

    public abstract void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}

/* Stand-in for FastBle's BleManager (com.clj.fastble): scan, connect, notify, read, write and disconnect over android.bluetooth. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private final List<BleDevice> found = new ArrayList<>();
    private Application application;
    private long connectOverTime = 10000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanCallback scanCallback;

    private final ScanCallback scanner = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result.getDevice());
            // Every scan result is added and passed to onScanning, including repeats of the same
            // device, and only the rule's service UUIDs filter the scan. FastBle reports each
            // device once per scan and also applies the rule's name and address filters.
            found.add(device);
            scanCallback.onScanning(device);
        }
    };
    private final Runnable scanTimeOut = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public void setConnectOverTime(long time) {
        connectOverTime = time;
    }

    public void initScanRule(BleScanRuleConfig rule) {
        scanRule = rule;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void scan(BleScanCallback callback) {
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : scanRule.serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        found.clear();
        scanCallback = callback;
        // This always reports true, even with Bluetooth off or a scan already running. FastBle
        // reports false in those cases and does not start a scan.
        callback.onScanStarted(true);
        adapter().getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().build(), scanner);
        handler.postDelayed(scanTimeOut, scanRule.scanTimeOut);
    }

    public void cancelScan() {
        if (scanCallback != null) {
            handler.removeCallbacks(scanTimeOut);
            adapter().getBluetoothLeScanner().stopScan(scanner);
            BleScanCallback callback = scanCallback;
            scanCallback = null;
            callback.onScanFinished(new ArrayList<>(found));
        }
    }

    public BleScanState getScanSate() {
        return scanCallback == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isSupportBle() {
        return application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * There is no check that Bluetooth is on. FastBle instead fails the connect through
     * onConnectFail when it is off.
     */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        Link link = new Link(new BleDevice(device), callback);
        links.put(mac, link);
        callback.onStartConnect();
        handler.postDelayed(link, connectOverTime);
        return link.gatt = device.connectGatt(application, false, link, BluetoothDevice.TRANSPORT_LE);
    }

    public boolean isConnected(String mac) {
        Link link = links.get(mac);
        return link != null && link.connected;
    }

    public void disconnect(BleDevice device) {
        Link link = link(device);
        if (link != null) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    public void notify(BleDevice device, String service, String uuid, BleNotifyCallback callback) {
        Link link = link(device);
        BluetoothGattCharacteristic characteristic = characteristic(link, service, uuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCCD);
        if (descriptor == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("this characteristic not support notify!"));
            return;
        }
        link.notifies.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) {
            callback.onNotifyFailure(new BleException("gatt writeDescriptor fail"));
        }
    }

    /**
     * Read, write and notify have no operation timeout in this stub and wait for the GATT callback
     * indefinitely. FastBle fails them after its operate timeout.
     */
    public void read(BleDevice device, String service, String uuid, BleReadCallback callback) {
        Link link = link(device);
        BluetoothGattCharacteristic characteristic = characteristic(link, service, uuid);
        if (characteristic != null) {
            link.read = callback;
        }
        if (characteristic == null || !link.gatt.readCharacteristic(characteristic)) {
            callback.onReadFailure(new BleException("this characteristic not support read!"));
        }
    }

    /**
     * The data goes out in one write and onWriteSuccess always reports packet 1 of 1. By default,
     * FastBle splits data longer than 20 bytes into packets and reports each one; it also fails
     * null data before writing.
     */
    public void write(BleDevice device, String service, String uuid, byte[] data, BleWriteCallback callback) {
        Link link = link(device);
        BluetoothGattCharacteristic characteristic = characteristic(link, service, uuid);
        if (characteristic != null) {
            link.write = callback;
            characteristic.setValue(data);
        }
        if (characteristic == null || !link.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailure(new BleException("this characteristic not support write!"));
        }
    }

    private Link link(BleDevice device) {
        Link link = device == null ? null : links.get(device.getMac());
        return link != null && link.connected ? link : null;
    }

    private static BluetoothGattCharacteristic characteristic(Link link, String service, String uuid) {
        BluetoothGattService gattService = link == null ? null : link.gatt.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(uuid));
    }

    /** One connection: its GATT callbacks, and the connect timeout as a Runnable. */
    private class Link extends BluetoothGattCallback implements Runnable {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        BleReadCallback read;
        BleWriteCallback write;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (!connected && links.remove(device.getMac()) == this) {
                if (gatt != null) {
                    gatt.close();
                }
                callback.onConnectFail(device, new BleException("Timeout Exception Occurred!"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && links.remove(device.getMac()) == this) {
                handler.removeCallbacks(this);
                gatt.close();
                if (connected) {
                    connected = false;
                    callback.onDisConnected(active, device, gatt, status);
                } else {
                    callback.onConnectFail(device, new BleException("Gatt Exception Occurred! status: " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.removeCallbacks(this);
            connected = true;
            callback.onConnectSuccess(device, gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = notifies.get(descriptor.getCharacteristic().getUuid());
            if (notify == null || !CCCD.equals(descriptor.getUuid())) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notify.onNotifySuccess();
            } else {
                notify.onNotifyFailure(new BleException("gatt writeDescriptor fail, status: " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback notify = notifies.get(characteristic.getUuid());
            if (notify != null) {
                notify.onCharacteristicChanged(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleReadCallback callback = read;
            read = null;
            if (callback != null && status == BluetoothGatt.GATT_SUCCESS) {
                callback.onReadSuccess(characteristic.getValue());
            } else if (callback != null) {
                callback.onReadFailure(new BleException("gatt readCharacteristic fail, status: " + status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback callback = write;
            write = null;
            if (callback != null && status == BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteSuccess(1, 1, characteristic.getValue());
            } else if (callback != null) {
                callback.onWriteFailure(new BleException("gatt writeCharacteristic fail, status: " + status));
            }
        }
    }
}

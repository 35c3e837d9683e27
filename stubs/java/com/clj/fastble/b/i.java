/* Stand-in for FastBle's BleScanCallback (com.clj.fastble, under the obfuscated name the weldator SDK calls). */
package com.clj.fastble.b;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class i {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice device);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}

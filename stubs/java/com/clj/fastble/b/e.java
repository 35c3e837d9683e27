/* Stand-in for FastBle's BleNotifyCallback (com.clj.fastble, under the obfuscated name the weldator SDK calls). */
package com.clj.fastble.b;

import com.clj.fastble.c.a;

public abstract class e {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(a exception);

    public abstract void onCharacteristicChanged(byte[] data);
}

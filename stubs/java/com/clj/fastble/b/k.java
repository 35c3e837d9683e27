/* Stand-in for FastBle's BleWriteCallback (com.clj.fastble, under the obfuscated name the weldator SDK calls). */
package com.clj.fastble.b;

import com.clj.fastble.c.a;

public abstract class k {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(a exception);
}

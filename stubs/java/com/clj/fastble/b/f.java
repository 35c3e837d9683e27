/* Stand-in for FastBle's BleReadCallback (com.clj.fastble, under the obfuscated name the weldator SDK calls). */
package com.clj.fastble.b;

import com.clj.fastble.c.a;

public abstract class f {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(a exception);
}

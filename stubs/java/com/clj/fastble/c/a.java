/* Stand-in for FastBle's BleException (com.clj.fastble, under the obfuscated name the weldator SDK calls). */
package com.clj.fastble.c;

public class a {
    private final String description;

    public a(String description) {
        this.description = description;
    }

    /** The description. */
    public String a() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { description='" + description + "' }";
    }
}

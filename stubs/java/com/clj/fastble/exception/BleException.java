/* Stand-in for FastBle's BleException (com.clj.fastble.exception). */
package com.clj.fastble.exception;

/**
 * Only a description; FastBle's exception also carries an error code.
 */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    /** The description. */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { description='" + description + "' }";
    }
}

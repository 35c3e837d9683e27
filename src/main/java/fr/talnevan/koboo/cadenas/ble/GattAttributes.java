package fr.talnevan.koboo.cadenas.ble;

import java.util.UUID;

/**
 * GATT layout of the old padlock: the service, the characteristic the app writes commands to, the
 * one the padlock notifies its answers on, and that one's notification descriptor.
 */
public enum GattAttributes {
    /**
     * Each constant gives the service, write and read UUIDs, in that order.
     */
    VERSION_1("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
    VERSION_2("0000fee7-0000-1000-8000-00805f9b34fb", "000036f5-0000-1000-8000-00805f9b34fb", "000036f6-0000-1000-8000-00805f9b34fb");

    public final UUID uuid_service;
    public final UUID uuid_characteristic_write;
    public final UUID uuid_characteristic_read;
    /**
     * The same descriptor UUID in both layouts.
     */
    public final UUID uuid_notification_descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    GattAttributes(String service, String write, String read) {
        uuid_service = UUID.fromString(service);
        uuid_characteristic_write = UUID.fromString(write);
        uuid_characteristic_read = UUID.fromString(read);
    }
}

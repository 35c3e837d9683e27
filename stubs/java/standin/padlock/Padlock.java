/* Stand-in for the padlock device, old or MOSE: the GATT server at the android.bluetooth boundary that answers the commands of OldPadlockManager and of the weldator BleService (key, status, open, closed). */
package standin.padlock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.weldator.lockcore.utils.AesUtils;

import fr.talnevan.koboo.bluetooth.PadlockManagerProxy;
import fr.talnevan.koboo.cadenas.ble.GattAttributes;
import fr.talnevan.koboo.cadenas.utils.CRCUtil;
import fr.talnevan.koboo.cadenas.utils.CommandUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * A test hands {@link #attach} the GATT client's callback when the app connects, and gives the
 * client {@link #services} to discover and {@link #notifier} to notify on. Answers come on the main
 * looper.
 */
public class Padlock extends BluetoothGattCallback {
    private static final UUID CCCD = GattAttributes.VERSION_1.uuid_notification_descriptor;
    private static final byte[] AES_KEY = "MosePadlockKey16".getBytes();

    public final String macAddress;
    public final boolean mose;
    public final List<BluetoothGattService> services = new ArrayList<>();
    public final BluetoothGattCharacteristic notifier;
    /** The device key (old padlock) or password (MOSE) it opens for. */
    public String secret;
    public boolean locked = true;
    /** Does not answer the connection, which Android reports as status 133. */
    public boolean silent;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private byte sessionKey;
    private boolean authorized;

    public Padlock(String macAddress, boolean mose) {
        this.macAddress = macAddress;
        this.mose = mose;
        secret = mose ? PadlockManagerProxy.MOSE_PASSWORD : CommandUtil.DEVICE_KEY;
        GattAttributes old = GattAttributes.VERSION_1;
        BluetoothGattService service = new BluetoothGattService(mose ? UUID.fromString("21b40001-cdce-4a6a-8cc3-df7e6b8ec52c") : old.uuid_service, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(mose ? UUID.fromString("21b40002-cdce-4a6a-8cc3-df7e6b8ec52c") : old.uuid_characteristic_write,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifier = new BluetoothGattCharacteristic(mose ? UUID.fromString("21b40003-cdce-4a6a-8cc3-df7e6b8ec52c") : old.uuid_characteristic_read,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        services.add(service);
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The Battery Level characteristic (0x2A19 in the standard Battery Service 0x180F) always
        // reads 80 percent in this stub, while a real device reports its actual charge.
        level.setValue(new byte[]{80});
        battery.addCharacteristic(level);
        services.add(battery);
    }

    /** Takes the connection of {@code client} through {@code gatt}; returns the callback that gatt must call. */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback client) {
        this.gatt = gatt;
        this.client = client;
        sessionKey = 0;
        authorized = false;
        handler.post(() -> {
            if (silent) {
                client.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                gatt.connect();
            }
        });
        return this;
    }

    /** The user closes the padlock. */
    public void close() {
        locked = true;
        if (client != null && !mose && sessionKey != 0) {
            notify(CommandUtil.frame(0, sessionKey, 0x22, (byte) 0));
        } else if (client != null && mose) {
            notifyMose(0x59, 0, 1);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        client.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        client.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        client.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        client.onDescriptorWrite(gatt, descriptor, status);
        if (mose && descriptor.getCharacteristic() == notifier) {
            // Notifications on: the MOSE padlock gives its AES key
            byte[] packet = new byte[20];
            packet[0] = 20;
            packet[2] = (byte) 0x80;
            System.arraycopy(AES_KEY, 0, packet, 3, 16);
            handler.post(() -> notify(packet));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        client.onCharacteristicWrite(gatt, characteristic, status);
        byte[] command = characteristic.getValue();
        handler.post(() -> {
            if (mose) {
                answerMose(AesUtils.crypt(command, Cipher.DECRYPT_MODE, AES_KEY));
            } else if (CRCUtil.CheckCRC(command)) {
                answer(command);
            }
        });
    }

    private void answer(byte[] frame) {
        byte[] plain = frame.clone();
        for (int i = 2; i < frame.length - 2; i++) {
            plain[i] ^= frame[1] - 0x32;
        }
        int order = plain[7];
        if (order == 0x11 && new String(plain, 9, plain[8]).equals(secret)) {
            sessionKey = (byte) (frame[1] & 0x7F | 1);
            notify(CommandUtil.frame(0, sessionKey, 0x11, (byte) 0));
        } else if (sessionKey == 0 || plain[6] != sessionKey) {
            return;
        } else if (order == 0x31) {
            notify(CommandUtil.frame(0, sessionKey, 0x31, (byte) (locked ? 1 : 0), (byte) 41));
        } else if (order == 0x21) {
            locked = false;
            notify(CommandUtil.frame(0, sessionKey, 0x21, (byte) 0));
        }
    }

    private void answerMose(byte[] command) {
        if (command[2] == 0x30) {
            notifyMose(0x59, 0, locked ? 1 : 0);
        } else if (command[2] == 2) {
            int password = (command[3] & 0xFF) << 24 | (command[4] & 0xFF) << 16 | (command[5] & 0xFF) << 8 | command[6] & 0xFF;
            authorized = String.valueOf(password).equals(secret);
            notifyMose(0x52, authorized ? 0 : 3, 0);
        } else if (command[2] == 5 && authorized) {
            locked = false;
            notifyMose(0x55, 0, 0);
        }
    }

    private void notifyMose(int code, int result, int data) {
        notify(AesUtils.crypt(new byte[]{5, 1, (byte) code, (byte) result, (byte) data, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Cipher.ENCRYPT_MODE, AES_KEY));
    }

    private void notify(byte[] data) {
        notifier.setValue(data);
        client.onCharacteristicChanged(gatt, notifier, data);
    }
}

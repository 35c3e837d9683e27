/*
 * Drives one Bluetooth LE padlock connection from a single shared object: it scans for a given MAC
 * address, connects through RxAndroidBle, picks one of two GATT attribute sets, enables
 * notifications and exchanges encoded command packets. The calls form a fixed chain:
 * connectToDevice scans, onScanDevice connects, connect passes the live connection to
 * getWriteCharacteristic, and that calls setUpDescriptor, which starts readCharacteristic and
 * sends the key request. Incoming packets are CRC-checked, decoded with a per-packet key and
 * dispatched by handCommand. The key from a 0x11 reply is stored in bleCKey for the commands sent
 * after it. All subscriptions share one CompositeDisposable, so disconnect cancels the whole chain
 * at once, and results go to the registered BleListener.
 */
package fr.talnevan.koboo.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build

import com.polidea.rxandroidble2.LogConstants
import com.polidea.rxandroidble2.LogOptions
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices

import fr.talnevan.koboo.cadenas.ble.GattAttributes
import fr.talnevan.koboo.cadenas.utils.CRCUtil
import fr.talnevan.koboo.cadenas.utils.CommandUtil
import fr.talnevan.koboo.model.PadlockType

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.zipWith

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import timber.log.Timber

object OldPadlockManager {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mRxBLeClient: RxBleClient? = null
    private var application: Context? = null
    private var rxBleConnection: RxBleConnection? = null
    var bleListener: BleListener? = null
    private var bleDevice: RxBleDevice? = null
    /**
     * Holds every subscription made here, from connection state to single writes. Clearing it ends
     * the connection and all pending operations together.
     */
    private var disposables = CompositeDisposable()
    /**
     * Key taken from the last 0x11 reply. Status, lock response and open commands are built with
     * it, and disconnect leaves it unchanged.
     */
    private var bleCKey: Byte = 0
    /**
     * Counts empty service discovery results during connect. It is reset to 10 on each connect,
     * which allows 11 delayed retries before the error is passed on.
     */
    private val nbTryDiscoverServices = AtomicInteger(10)
    /**
     * Set by getWriteCharacteristic to whichever attribute set has the write characteristic. The
     * later descriptor, notification and write calls read their UUIDs from here.
     */
    private var gattAttributes = GattAttributes.VERSION_1
    /**
     * Kept so that disconnect can stop a running scan, or a new connectToDevice can replace it.
     */
    private var scanCallback: ScanCallback? = null

    fun register(listener: BleListener) {
        bleListener = listener
    }

    fun unregister() {
        disconnect()
        bleListener = null
    }

    fun disconnect() {
        // Clearing disposes the connection subscription, which closes the link, along with any
        // pending write or notification.
        disposables.clear()
        bleDevice = null
        // A search still running for the padlock stops too, so no late match connects.
        scanCallback?.let { mBluetoothAdapter?.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
    }

    /**
     * Creates the client lazily. It is kept until getBluetoothAdapter sees a different application
     * context and resets it.
     */
    private fun getRxBleClient(context: Context): RxBleClient? {
        if (mRxBLeClient == null) {
            mRxBLeClient = RxBleClient.create(context)
            // Verbose logging
            RxBleClient.updateLogOptions(LogOptions.Builder().setLogLevel(LogConstants.VERBOSE).build())
        }
        return mRxBLeClient
    }

    fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        if (mBluetoothAdapter == null || application != context.applicationContext) {
            // Taken again when the application changes
            application = context.applicationContext
            // The client is dropped so that getRxBleClient builds a new one for the new context.
            mRxBLeClient = null
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter
        }
        return mBluetoothAdapter
    }

    /**
     * Formats bytes for logging. For example, {0x01, 0xAB} gives "[01,AB]": each byte adds two hex
     * digits and a comma, and the final comma is deleted before the closing bracket.
     */
    private fun getCommForHex(values: ByteArray): String {
        val sb = StringBuilder()
        sb.append("[")
        var i = 0
        while (i <= values.size - 1) {
            sb.append(String.format("%02X,", values[i]))
            i++
        }
        sb.deleteCharAt(sb.length - 1)
        sb.append("]")
        return sb.toString()
    }

    /**
     * Dispatches a decoded packet by its byte 7. A decoded packet shorter than 8 bytes, meaning a
     * raw packet under 10 bytes, is only logged, and unknown codes are ignored.
     */
    private fun handCommand(command: ByteArray) {
        if (command.size < 8) {
            Timber.d("handCommand: command too short (${command.size})")
            return
        }
        Timber.d("handCommand: ord= " + String.format("0x%02X", command[7]))
        when (command[7].toInt()) {
            // Handling key
            0x11 -> handKey(command)
            0x22 -> handLockClose(command)
            0x21 -> handLockOpen(command)
            0x31 -> handLockStatus(command)
            else -> {
            }
        }
    }

    /**
     * Command 0x11
     */
    private fun handKey(command: ByteArray) {
        // Byte 6 of the decoded 0x11 reply becomes the key, so the status request sent next
        // already uses it.
        bleCKey = command[6]
        Timber.d("handKey: key=0x" + String.format("%02X", bleCKey))
        sendStatusCommand()
    }

    /**
     * Command 0x31
     */
    private fun handLockStatus(command: ByteArray) {
        // Needs 11 decoded bytes, which is 13 raw bytes. Byte 10 is reported in tenths, so 37
        // becomes 3.7f, and byte 9 is passed on as the status.
        if (command.size < 11) {
            Timber.d("handLockStatus: command too short (${command.size})")
            return
        }
        val status = command[9].toInt()
        val value = command[10]
        bleListener?.handLockStatus(value / 10.0f, status, bleDevice?.macAddress ?: "", PadlockType.OLD_PADLOCK)
    }

    /**
     * Command 0x22
     */
    private fun handLockClose(command: ByteArray) {
        Timber.d("handLockClose: status=" + command[5])
        // The lock response is written before the listener hears of the close.
        sendLockResp()
        bleListener?.handLockClose(bleDevice?.macAddress ?: "", PadlockType.OLD_PADLOCK)
    }

    /**
     * Command 0x21
     */
    private fun handLockOpen(command: ByteArray?) {
        bleListener?.handLockOpen(bleDevice?.macAddress ?: "", PadlockType.OLD_PADLOCK)
    }

    /**
     * Starts a scan and connects only when a result with exactly this address arrives. The scan
     * callback stops its own scan after that match.
     */
    fun connectToDevice(context: Context, macAddress: String) {
        // Lollipop and later use BluetoothLeScanner, and its callback is stored. Older versions
        // use the adapter's startLeScan, and that callback is not stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A new search replaces the one still running.
            scanCallback?.let { getBluetoothAdapter(context)?.bluetoothLeScanner?.stopScan(it) }
            scanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    super.onScanResult(callbackType, result)
                    if (onScanDevice(context, result?.device, macAddress)) {
                        getBluetoothAdapter(context)?.bluetoothLeScanner?.stopScan(this)
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    super.onScanFailed(errorCode)

                    // A scan failure reaches the listener as the error code in text, and no
                    // connection is attempted.
                    bleListener?.onError("error $errorCode", PadlockType.OLD_PADLOCK)
                }
            }
            getBluetoothAdapter(context)?.bluetoothLeScanner?.startScan(scanCallback)
        } else {
            getBluetoothAdapter(context)?.startLeScan(object : BluetoothAdapter.LeScanCallback {
                override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
                    if (onScanDevice(context, device, macAddress)) {
                        getBluetoothAdapter(context)?.stopLeScan(this)
                    }
                }
            })
        }
    }

    /**
     * The address is compared by exact string equality, so macAddress must match the case of
     * BluetoothDevice.address. On a match, connect runs even if creating the RxBleDevice threw,
     * and true is returned so the scan stops in either case.
     */
    internal fun onScanDevice(context: Context, bluetoothDevice: BluetoothDevice?, macAddress: String): Boolean {
        if (bluetoothDevice?.address == macAddress) {
            try {
                bleDevice =
                    getRxBleClient(context)?.getBleDevice(macAddress)
            } catch (e: Exception) {
                bleListener?.onError(e.message ?: "", PadlockType.OLD_PADLOCK)
            }
            connect(macAddress)
            return true
        }
        return false
    }

    private fun connect(macAddress: String) {
        if (bleDevice != null) {
            // Clearing first drops any earlier connection and its state subscription before the
            // new one is set up.
            disposables.clear()
            // Each connection gets its own tries at discovering the services.
            nbTryDiscoverServices.set(10)
            // Only logs state changes. An error on this stream is reported but does not end the
            // connection subscription below.
            bleDevice!!.observeConnectionStateChanges()
                .subscribe({
                    Timber.e("CONNECTION CHANGE $macAddress   $it")
                }, {
                    Timber.e("ERROR CONNECTION CHANGE $macAddress")
                    bleListener?.onError(it.message ?: "", PadlockType.OLD_PADLOCK)
                }).addTo(disposables)
            // false asks for a direct connection rather than auto-connect. Each connection is
            // zipped with a service discovery so that an empty service list is caught before the
            // connection is used.
            bleDevice!!.establishConnection(false)
                .flatMap { rxBleConnection: RxBleConnection ->
                    Observable.just(rxBleConnection)
                        .zipWith(rxBleConnection.discoverServices().toObservable())
                }
                .map {
                    if (it.second.bluetoothGattServices.isEmpty()) {
                        throw EmptyBleServices(it.second)
                    }
                    it.first
                }.retryWhen { obsThrowable: Observable<Throwable?> ->
                    obsThrowable.flatMap {
                        Timber.d(it)
                        if (it is EmptyBleServices) {
                            if (nbTryDiscoverServices.getAndDecrement() < 0)
                                Observable.error(it)
                            else
                                Observable.timer(500, TimeUnit.MILLISECONDS)
                        } else {
                            Observable.error(it)
                        }
                    }
                }
                .subscribe({ rxBleConnection ->
                    rxBleConnection?.let { rxBleConnection ->
                        rxBleConnection.let {
                            // Stored for the helper methods, which each do nothing while it is
                            // null.
                            this.rxBleConnection = rxBleConnection
                            Timber.e("****** establishConnection ********")
                            getWriteCharacteristic()
                        }
                    }
                }, {
                    bleListener?.onError(it.message ?: "", PadlockType.OLD_PADLOCK)
                    Timber.e("ERROR connect to $macAddress  => ${it.message}")
                })
                .addTo(disposables)
        }
    }

    /**
     * Discovers services again on the stored connection. Empty results are retried every 100 ms,
     * with no counter, unlike the retries in connect.
     */
    private fun getWriteCharacteristic() {
        if (rxBleConnection != null) {
            rxBleConnection!!.discoverServices()
                .map {
                    if (it.bluetoothGattServices.isEmpty()) {
                        throw EmptyBleServices(it)
                    } else {
                        it
                    }
                }
                .retryWhen { obsThrowable ->
                    return@retryWhen obsThrowable.flatMap { ex ->
                        if (ex is EmptyBleServices) {
                            Timber.d("retry discover service")
                            Flowable.timer(100L, TimeUnit.MILLISECONDS)
                        } else {
                            Flowable.error(ex)
                        }
                    }
                }
                .flatMap { services ->
                    gattAttributes = GattAttributes.VERSION_1
                    services.getCharacteristic(gattAttributes.uuid_characteristic_write)
                        .onErrorResumeNext {
                            gattAttributes = GattAttributes.VERSION_2
                            services.getCharacteristic(gattAttributes.uuid_characteristic_write)
                        }
                }
                .subscribe({ characteristic ->
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    // Descriptor setup starts only after a write characteristic is found. If both
                    // lookups fail, the chain stops here and the listener gets the error.
                    setUpDescriptor()
                }, {
                    bleListener?.onError(it.message ?: "", PadlockType.OLD_PADLOCK)
                }).addTo(disposables)
        }
    }

    private fun setUpDescriptor() {
        if (rxBleConnection != null) {
            // Notifications are enabled here by writing the descriptor directly.
            // readCharacteristic then subscribes in COMPAT mode.
            disposables.add(rxBleConnection!!.writeDescriptor(
                gattAttributes.uuid_service,
                gattAttributes.uuid_characteristic_read,
                gattAttributes.uuid_notification_descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            ).subscribe({
                Timber.e("WRITE DESCRIPTOR SUCCESS")
                // Listening starts before the key command is written, so the 0x11 reply that
                // handKey needs can be received.
                readCharacteristic()
                writeCharacteristic(CommandUtil.getCRCKeyCommand())
            }, {
                bleListener?.onError(it.message ?: "", PadlockType.OLD_PADLOCK)
                Timber.e("ERROR WRITE DESCRIPTOR  => ${it.message}")
            }))
        }
    }

    /**
     * Each write gets its own subscription in the shared set. A failure goes to the listener and
     * is not retried.
     */
    private fun writeCharacteristic(command: ByteArray) {
        if (rxBleConnection != null) {
            disposables.add(rxBleConnection!!.writeCharacteristic(gattAttributes.uuid_characteristic_write, command)
                .subscribe({
                    Timber.e("SUCCESS WRITE")
                }, {
                    bleListener?.onError(it.message ?: "", PadlockType.OLD_PADLOCK)
                    Timber.e("ERROR WRITE  => ${it.message}")
                }))
        }
    }

    private fun readCharacteristic() {
        if (rxBleConnection != null) {
            disposables.add(rxBleConnection!!.setupNotification(
                gattAttributes.uuid_characteristic_read,
                NotificationSetupMode.COMPAT
            ).flatMap {
                // Flattens the notification Observable so each packet arrives as one ByteArray.
                it
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({
                Timber.e("READ DATA")
                if (it.size < 4) {
                    Timber.d("onCharacteristicChanged: packet too short (${it.size})")
                    return@subscribe
                }
                // The last two raw bytes are left out of decoded, so a 12-byte packet gives 10
                // decoded bytes. Byte 0 is copied unchanged.
                val decoded = ByteArray(it.size - 2)
                decoded[0] = it[0]
                // The CRC is checked over the whole raw packet, and a packet that fails it is only
                // logged.
                if (CRCUtil.CheckCRC(it)) {
                    // Byte 1 carries the XOR key for the payload
                    decoded[1] = (it[1] - 50).toByte()
                    // Worked example: a raw byte 1 of 0x3C (60) gives the key 10, and a raw byte
                    // of 0x2B then decodes to 0x2B xor 0x0A = 0x21.
                    var i = 2
                    while (i < it.size - 2) {
                        decoded[i] =
                            (decoded[1].toInt() xor it[i].toInt()).toByte()
                        i++
                    }
                    handCommand(decoded)
                } else {
                    Timber.d("onCharacteristicChanged: CRC")
                }
            }, {
                bleListener?.onError(it.message ?: "", PadlockType.OLD_PADLOCK)
                Timber.e("ERROR READ ${it.message}")
            }))
        }
    }

    private fun sendStatusCommand() {
        // Asks for the status, which comes back as 0x31. It is called right after the key is
        // stored.
        writeCharacteristic(CommandUtil.getStatus(bleCKey))
    }

    private fun sendLockResp() {
        // Built from the stored key in reply to a 0x22 close.
        val crcLockCommand = CommandUtil.getCRCLockCommand(bleCKey)
        Timber.d("sendLockResponse: ${getCommForHex(crcLockCommand)}")
        writeCharacteristic(crcLockCommand)
    }

    fun sendOpenCommand() {
        // The command carries the current Unix time in seconds and whatever key the last 0x11
        // reply stored.
        val currentTimeSeconds = System.currentTimeMillis() / 1000
        val crcOpenCommand = CommandUtil.getCRCOpenCommand(1, bleCKey, currentTimeSeconds)
        Timber.d("sendOpenCommand: openComm=${getCommForHex(crcOpenCommand)}")
        writeCharacteristic(crcOpenCommand)
    }

    /**
     * Marks an empty service list, so both retry blocks can tell it apart from other errors and
     * retry only this case.
     */
    class EmptyBleServices(val rxBleDeviceServices: RxBleDeviceServices) : Throwable()
}

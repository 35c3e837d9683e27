/*
 * Keeps one listener and one owner at a time and forwards each call by PadlockType. Old padlocks
 * go through OldPadlockManager. MOSE calls go to a BleService bound through the application
 * context on the first MOSE connection; moseCallback turns the service's events into BleListener
 * calls carrying the stored address. unregisterManager tears everything down, but only for the
 * owner.
 */
package fr.talnevan.koboo.bluetooth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.weldator.lockcore.ble.BleCallback
import com.weldator.lockcore.ble.BleService

import androidx.fragment.app.Fragment

import fr.talnevan.koboo.model.PadlockType

/**
 * Sends each padlock call to the manager of its type: [OldPadlockManager] for old padlocks, the
 * weldator [BleService] (bound on the first connection) for MOSE padlocks.
 */
object PadlockManagerProxy {
    /** The password the MOSE padlocks are set up with. */
    const val MOSE_PASSWORD = "123456"

    private var listener: BleListener? = null
    /**
     * The listener's activity when it is an attached Fragment, otherwise the listener itself.
     */
    private var owner: Any? = null
    private var bleService: BleService? = null
    /**
     * Non-null from the first MOSE connect until unregisterManager, so the service is bound only
     * once.
     */
    private var connection: ServiceConnection? = null
    /**
     * Latest MOSE address, read by the callbacks and by onServiceConnected.
     */
    private var moseMacAddress = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Its answer arrives in onBatteryValue, which also reads the lock status.
     */
    private val readMoseStatus = Runnable { bleService?.getBatteryValue() }

    private val moseCallback = object : BleCallback() {
        override fun onConnected() {
            // The padlock sends its key, then its status, once connected: they are read a second later
            handler.postDelayed(readMoseStatus, 1000)
        }

        // Example: lockStatus 0 gives status 1, any other value gives 0; the battery result is
        // passed on as a float.
        override fun onBatteryValue(isSuccess: Boolean, result: Int) {
            // BleService gives 1 for locked, the listeners take 1 for open
            val status = if (bleService?.lockStatus == 0) 1 else 0
            listener?.handLockStatus(result.toFloat(), status, moseMacAddress, PadlockType.MOSE)
        }

        // 0 means opened; any other code becomes an error message carrying it.
        override fun onOpenLockResult(result: Int) {
            if (result == 0) {
                listener?.handLockOpen(moseMacAddress, PadlockType.MOSE)
            } else {
                listener?.onError("open result $result", PadlockType.MOSE)
            }
        }

        override fun onConnectionError(msg: String?) {
            listener?.onError(msg ?: "", PadlockType.MOSE)
        }
    }

    fun isBluetoothEnable(context: Context): Boolean =
        OldPadlockManager.getBluetoothAdapter(context)?.isEnabled == true

    fun registerManager(listener: BleListener) {
        this.listener = listener
        owner = (listener as? Fragment)?.activity ?: listener
        OldPadlockManager.register(listener)
    }

    /** Only the activity that registered the listener (or hosts it) takes it off. */
    fun unregisterManager(context: Context) {
        // A screen that pauses after another one registered is no longer the owner and leaves the
        // newer registration in place.
        if (owner != context) return
        owner = null
        OldPadlockManager.unregister()
        listener = null
        disconnectPadlock(PadlockType.MOSE)
        connection?.let { context.applicationContext.unbindService(it) }
        connection = null
        bleService = null
    }

    /**
     * On the first MOSE call bleService is null, so the connection happens in onServiceConnected
     * with moseMacAddress, the latest address.
     */
    fun connectToPadlock(context: Context, type: PadlockType, macAddress: String) {
        if (type == PadlockType.OLD_PADLOCK) {
            OldPadlockManager.connectToDevice(context, macAddress)
            return
        }
        moseMacAddress = macAddress
        bleService?.connectDevice(macAddress)
        if (connection == null) {
            connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    bleService = (binder as BleService.LocalBinder).service.apply {
                        init(null, null, null)
                        setCallBack(moseCallback, PadlockManagerProxy::class.java.name)
                        connectDevice(moseMacAddress)
                    }
                }

                // connection stays set, so no second bind is made.
                override fun onServiceDisconnected(name: ComponentName?) {
                    bleService = null
                }
            }
            context.applicationContext.bindService(Intent(context, BleService::class.java), connection!!, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * The old padlock opens over its current connection; the MOSE answer comes back in
     * onOpenLockResult.
     */
    fun openPadlock(type: PadlockType, context: Context, macAddress: String) {
        if (type == PadlockType.OLD_PADLOCK) {
            OldPadlockManager.sendOpenCommand()
        } else {
            bleService?.openLock(MOSE_PASSWORD)
        }
    }

    fun disconnectPadlock(type: PadlockType) {
        if (type == PadlockType.OLD_PADLOCK) {
            OldPadlockManager.disconnect()
        } else {
            // Drops a pending status read so no status reaches the listener after the disconnect.
            handler.removeCallbacks(readMoseStatus)
            bleService?.disConnect()
        }
    }
}

package fr.talnevan.koboo.bluetooth

import fr.talnevan.koboo.model.PadlockType

/**
 * Padlock events, the padlock's answers on the main thread. Old padlocks report status 0 for open, MOSE
 * padlocks 1.
 */
interface BleListener {
    /**
     * Receivers must read status together with type, since the same value means open for one type
     * and not for the other.
     */
    fun handLockStatus(battery: Float, status: Int, macAddress: String, type: PadlockType)

    fun handLockOpen(macAddress: String, type: PadlockType)

    fun handLockClose(macAddress: String, type: PadlockType)

    fun onError(error: String, type: PadlockType)
}

package app.beacon.ui

import app.beacon.core.api.models.Device

// items(...) の既定 contentType：常に null。
internal object DeviceItemNoKey : Function1<Device, Any?> {
    /**
     * Null is a valid content type, so all rows count as compatible.
     */
    override fun invoke(device: Device): Any? = null
}

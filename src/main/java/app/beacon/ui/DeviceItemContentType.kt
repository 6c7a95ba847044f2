/*
 * Turns a per-device contentType function into an index-based one by looking the device up in
 * items.
 */
package app.beacon.ui

import app.beacon.core.api.models.Device

internal class DeviceItemContentType(
    private val contentType: (Device) -> Any?,
    private val items: List<Device>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

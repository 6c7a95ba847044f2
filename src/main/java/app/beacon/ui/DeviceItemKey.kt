package app.beacon.ui

import app.beacon.core.api.models.Device

/** LazyColumn items(..., key = ...) の index から key を引く。 */
internal class DeviceItemKey(
    private val key: (Device) -> Any,
    private val items: List<Device>,
) : Function1<Int, Any> {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

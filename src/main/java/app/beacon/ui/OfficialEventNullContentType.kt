/*
 * Returns null for any input, so every item gets the same content type.
 */
package app.beacon.ui

internal object OfficialEventNullContentType : Function1<Any?, Nothing?> {
  operator override fun invoke(unusedKey: Any?): Nothing? = null
}

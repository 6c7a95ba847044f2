/*
 * Returns null for any input, so every item gets the same content type.
 */
package app.beacon.ui

internal object OfficialAccountNullContentType : Function1<Any?, Nothing?> {
  operator override fun invoke(needs: Any?): Nothing? = null
}

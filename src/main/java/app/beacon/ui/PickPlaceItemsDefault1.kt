/*
 * Content-type function that ignores its item and always returns null.
 */
package app.beacon.ui

object PickPlaceItemsDefault1 : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}

/*
 * Content-type function that ignores its item and always returns null.
 */
package app.beacon.ui

object AnnouncementNullContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}

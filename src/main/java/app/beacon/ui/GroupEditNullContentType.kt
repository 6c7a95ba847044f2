/*
 * Content-type lambda that returns null for any item it receives.
 */
package app.beacon.ui

internal object GroupEditNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

/*
 * Content-type lambda that maps every item, null included, to null.
 */
package app.beacon.ui

internal object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

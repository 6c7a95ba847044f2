/*
 * Content-type lambda returning null for any item, so all items share one type.
 */
package app.beacon.ui

object ChatViewNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

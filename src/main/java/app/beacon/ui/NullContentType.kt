/*
 * Content-type function that returns null for every item.
 */
package app.beacon.ui

object NullContentType : (Any?) -> @ParameterName(name = "contentType") Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/*
 * Content-type function whose result is always null for any item passed.
 */
package app.beacon.ui

internal object SuggestionNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

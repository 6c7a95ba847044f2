/*
 * Ignores its argument and returns null for every item passed in.
 */
package app.beacon.ui

object NearSheetItemsDefaultKey: Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
    
}

/*
 * Item key function that returns null for every item, group or not.
 */
package app.beacon.ui

object GroupDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing?  = null
}

package app.beacon.ui

/**
 * Every item gets the same null type, so any row may reuse another's composition.
 */
private object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

package app.beacon.ui

// Default content type for items(): every item gets null.
internal object DefaultItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

package app.beacon.ui

// Default content type for items(): every item gets null.
internal object FoundUserNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

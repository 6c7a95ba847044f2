package app.beacon.ui

/** Item lambda for the DM list that always yields null. */
object DmListNullContentType : (Any?) -> Nothing? {
    /**
     * The return type Nothing? allows only null, whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}

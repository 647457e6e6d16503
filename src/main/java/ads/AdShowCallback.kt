package ads

/** Told when a shown ad has finished. */
interface AdShowCallback {
    /**
     * Called once the shown ad is done. It carries no result.
     */
    fun onFinished()
}

package util

/** Time capping: passed once the configured interval has gone by since the last update. */
class CappingState private constructor(
    private val intervalSeconds: () -> Long,
    private var lastTimestamp: Long,
) {
    /**
     * The interval is in seconds and the timestamps are in milliseconds, so 60 s passes 60 000 ms
     * after update(). The interval is read on every call, so a changed value applies at once.
     */
    fun isPassed(): Boolean = System.currentTimeMillis() - lastTimestamp >= intervalSeconds() * 1000

    fun update() {
        lastTimestamp = System.currentTimeMillis()
    }

    companion object {
        fun create(intervalSeconds: () -> Long, lastTimestamp: Long) = CappingState(intervalSeconds, lastTimestamp)
    }
}

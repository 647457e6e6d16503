package callbacks

/** The library's callbacks about its own activities. */
object ActivityCallbacks {
    /** Marks an activity as one of the library's own screens; the library calls no member of it. */
    interface Listener
}

package wl

/** A log file: its name and its path. */
data class LogModel(val name: String, val path: String)

package app.theme

import palette.Palette

/**
 * Interface for pluggable theme sources.
 */
interface ThemeSource {
    /**
     * Whether this theme source is currently enabled, or null if not known.
     */
    val isEnabled: Boolean?

    /**
     * The current color palette from this source, if available.
     */
    val palette: Palette?

    /**
     * Overlay opacity provided by this source, or null if it has none.
     */
    val opacity: Double?

    /**
     * Refreshes the source's data. Does nothing by default.
     */
    suspend fun refresh() {
    }
}

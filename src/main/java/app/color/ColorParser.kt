package app.color

import androidx.compose.ui.graphics.Color

/**
 * Parses the color strings of server-driven layouts.
 */
object ColorParser {
    /**
     * Parses a hex color string ("#RGB", "#ARGB", "#RRGGBB" or "#AARRGGBB").
     * Short forms are expanded by doubling each digit; a missing alpha channel becomes FF.
     */
    fun parseHexColor(hexString: String): Color {
        val hex = hexString.removePrefix("#")

        return when (hex.length) {
            3 -> {
                val r = hex[0]
                val g = hex[1]
                val b = hex[2]
                val fullHex = "$r$r$g$g$b$b"
                // For example, "F0A" becomes "FF" + "FF00AA", giving 0xFFFF00AA, which is opaque
                // magenta.
                Color("FF$fullHex".toLong(16))
            }

            4 -> {
                val a = hex[0]
                val r = hex[1]
                val g = hex[2]
                val b = hex[3]
                val fullHex = "$a$a$r$r$g$g$b$b"
                Color(fullHex.toLong(16))
            }

            6 -> Color("FF$hex".toLong(16))
            // Eight digits are parsed as a Long because values above 7FFFFFFF, which includes any
            // alpha of 80 or more, would overflow an Int.
            8 -> Color(hex.toLong(16))
            else -> throw IllegalArgumentException("Invalid hex color format: $hexString")
        }
    }

    /**
     * Resolves a color string to a color based on the current theme mode.
     * Falls back to gray if the string cannot be parsed.
     */
    fun resolveColor(colorString: String, isDarkMode: Boolean): Color {
        return try {
            parseColorSpec(colorString, isDarkMode)
        } catch (e: Throwable) {
            println("Failed to resolve color: $colorString")
            Color.Gray
        }
    }

    /**
     * Parses color specifications with the following formats:
     * - Hex colors: "#RRGGBB", "#AARRGGBB", "#RGB", "#ARGB"
     * - Dual colors: "#LIGHTCOL|#darkcol" - uses light color in light mode, dark color in dark mode
     *
     * Examples:
     * - parseColorSpec("#FF5722", isDarkMode = false) -> Color(0xFFFF5722)
     * - parseColorSpec("#3DDC84|#2E7D32", isDarkMode = false) -> Color(0xFF3DDC84) (light color)
     * - parseColorSpec("#3DDC84|#2E7D32", isDarkMode = true) -> Color(0xFF2E7D32) (dark color)
     */
    fun parseColorSpec(colorString: String, isDarkMode: Boolean): Color {
        return when {
            // Handle dual colors: #LIGHTCOL|#darkcol
            colorString.startsWith("#") && colorString.contains("|") -> {
                val parts = colorString.split("|")
                // "#A|#B|#C" is rejected here. "#A|" splits into two parts, and its empty second part
                // fails in parseHexColor.
                if (parts.size != 2) {
                    throw IllegalArgumentException("Invalid dual color format (expected #COLOR|#COLOR): $colorString")
                }

                // Both halves are parsed before one is chosen, so an invalid half fails the whole spec
                // even in the mode that would not use it.
                val lightColor = parseHexColor(parts[0])
                val darkColor = parseHexColor(parts[1])

                if (isDarkMode) darkColor else lightColor
            }

            // Handle single hex color
            colorString.startsWith("#") -> {
                parseHexColor(colorString)
            }

            else -> {
                throw IllegalArgumentException("Invalid color format: $colorString")
            }
        }
    }
}

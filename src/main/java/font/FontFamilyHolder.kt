package font

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads font families by name from the app's fonts, the files font/<name>.ttf among its resources.
 */
class FontFamilyHolder private constructor() {

    // Returns null when the app has no font of that name.
    suspend fun load(name: String, weights: List<FontWeight>): FontFamily? = withContext(Dispatchers.IO) {
        // The path is absolute on the class's resources. use() closes the stream after the bytes
        // are read.
        val data = FontFamilyHolder::class.java.getResourceAsStream("/font/$name.ttf")?.use { it.readBytes() }
        // Each weight gets its own font name from the same bytes, e.g. "roboto-700".
        data?.let { FontFamily(weights.map { weight -> Font("$name-${weight.weight}", data, weight) }) }
    }

    companion object {
        fun create() = FontFamilyHolder()
    }
}

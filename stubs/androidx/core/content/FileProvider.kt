// Stand-in for androidx.core's FileProvider (not served on Maven Central): maps files in the app's
// cache and files folders to content URIs of a provider declared in the manifest, and opens them.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

open class FileProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * Ignores mode and always opens read-only; the library's FileProvider honours write modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = context!!
        val root = roots(context)[uri.pathSegments.first()] ?: throw IllegalArgumentException("Unknown path $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/"))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The library's query reports name and size, getType a MIME type, and delete removes the file;
     * here all give null or 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private fun roots(context: Context) = mapOf("cache" to context.cacheDir, "files" to context.filesDir)

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            requireNotNull(context.packageManager.resolveContentProvider(authority, 0)) {
                "No FileProvider declared for authority $authority"
            }
            val path = file.canonicalPath
            for ((name, root) in roots(context)) {
                val rootPath = root.canonicalPath
                if (path.startsWith("$rootPath/")) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(name).appendEncodedPath(path.removePrefix("$rootPath/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}

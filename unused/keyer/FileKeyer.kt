package keyer

import files.Path
import request.Options
import request.ReadPolicy
import util.FileTypes
import source.FilePaths
import source.ImageSource

class FileKeyer : Keyer<ImageSource> {

    override fun key(data: ImageSource, options: Options): String? {
        // Non-file sources and options that forbid reading get no key, as does a source whose path
        // cannot be resolved.
        return if (!FileTypes.isFile(data) || !ReadPolicy.canRead(options)) {
            null
        } else {
            val path = FilePaths.path(data) ?: return null
            val file = Path.get(path)
            val size = options.fileSystem.metadata(file).size
            return "$data-$size"
        }
    }
}

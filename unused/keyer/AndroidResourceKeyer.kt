/*
 * Keys android.resource sources by the source plus the current configuration's key; other schemes
 * get no key.
 */
package keyer

import request.Options
import util.ResourceKeys
import source.ImageSource

class AndroidResourceKeyer : Keyer<ImageSource> {

    override fun key(data: ImageSource, options: Options): String? {
        return if (data.scheme != "android.resource") {
            null
        } else {
            "$data:${ResourceKeys.configKey(options.context.resources.configuration)}"
        }
    }
}

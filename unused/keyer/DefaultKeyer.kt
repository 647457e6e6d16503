/*
 * Keys every image source by its string form, never null.
 */
package keyer

import request.Options
import source.ImageSource

class DefaultKeyer : Keyer<ImageSource> {

    override fun key(data: ImageSource, options: Options) = data.toString()
}

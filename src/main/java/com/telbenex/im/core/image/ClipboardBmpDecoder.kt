package com.telbenex.im.core.image

import coil.ImageLoader
import coil.decode.BitmapFactoryDecoder
import coil.decode.Decoder
import coil.decode.ImageSource
import coil.fetch.SourceResult
import coil.request.Options

/**
 * Lets Coil show clipboard BMPs with a broken pixel data offset: ClipboardBmp repairs the header and
 * the platform decoder reads the result. Any other image is left to the default decoders.
 */
object ClipboardBmpDecoder : Decoder.Factory {
    override fun create(result: SourceResult, options: Options, imageLoader: ImageLoader): Decoder? {
        val repaired = ClipboardBmp.repair(result.source.source()) ?: return null
        return BitmapFactoryDecoder(ImageSource(repaired, options.context), options)
    }
}

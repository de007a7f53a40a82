/*
 * Sets up the process: Coil gets an image loader that also decodes clipboard BMP images, and
 * onCreate initialises AppFileLogger, AppContainer and BackgroundMessageController in that order.
 */
package com.telbenex.im

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.image.ClipboardBmpDecoder
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.notification.BackgroundMessageController

class TelbenexApplication : Application(), ImageLoaderFactory {

    /**
     * Coil asks the Application for its loader because it implements ImageLoaderFactory;
     * ClipboardBmpDecoder is added as an extra decoder component.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(ClipboardBmpDecoder) }
            .build()

    override fun onCreate() {
        super.onCreate()
        AppFileLogger.init(this)
        AppContainer.init(this)
        BackgroundMessageController.init(this)
    }
}

/*
 * Shows user messages as toasts on the main thread, replacing any toast still visible and dropping
 * the same text repeated within 1.5 seconds. show normalizes text through UserMessageText and
 * returns on blank, then runs the toast step directly on the main thread or posts it there. The
 * fields current, lastText and lastAt are read and written only inside that step, so only the main
 * thread touches them.
 */
package com.telbenex.im.ui.feedback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast

object AppMessages {
    private val main = Handler(Looper.getMainLooper())
    private var current: Toast? = null
    private var lastText = ""
    private var lastAt = 0L

    fun show(context: Context, message: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
        val text = UserMessageText.normalize(message)
        if (text.isBlank()) return
        val appContext = context.applicationContext
        val showToast = Runnable {
            val now = SystemClock.elapsedRealtime()
            // Example: text shown at 1000 ms and again at 2200 ms is dropped (gap 1200 < 1500); at
            // 2600 ms it shows.
            if (text == lastText && now - lastAt < 1_500L) return@Runnable
            current?.cancel()
            current = Toast.makeText(appContext, text, duration).also { it.show() }
            lastText = text
            lastAt = now
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run()
            return
        }
        main.post(showToast)
    }

    /**
     * Nothing is shown until the returned PendingMessage's show is called.
     */
    fun toast(context: Context, message: CharSequence?, duration: Int = Toast.LENGTH_SHORT): PendingMessage =
        PendingMessage(context.applicationContext, message, duration)

    class PendingMessage(private val context: Context, private val text: CharSequence?, private val duration: Int) {
        fun show() {
            AppMessages.show(context, text, duration)
        }
    }
}

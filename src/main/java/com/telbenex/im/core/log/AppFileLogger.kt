/*
 * Mirrors every log call to Logcat and, once init has set the file, appends a timestamped line to
 * a log file, rolling it over to a single backup past 512 KiB. Init also installs a crash handler
 * that logs uncaught exceptions before passing them on to whatever handler was installed earlier.
 * The lock guards both the file reference and the rename-and-append, so lines from different
 * threads do not interleave.
 */
package com.telbenex.im.core.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes diagnostic logs to the app's external files directory.
 * Path: <external files dir>/logs/telbenex.log
 */
object AppFileLogger {
    private const val TAG = "TelbeNex"
    /**
     * Size past which the next write rolls the file over.
     */
    private const val MAX_BYTES = 512 * 1024L

    private val lock = Any()
    private var logFile: File? = null
    /**
     * SimpleDateFormat is not thread-safe, so write formats under a lock on this instance.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        synchronized(lock) {
            val dir = File(context.getExternalFilesDir(null), "logs")
            if (!dir.exists()) dir.mkdirs()
            logFile = File(dir, "telbenex.log")
        }
        installCrashHandler()
        i("Logger", "init path=${logFile?.absolutePath.orEmpty()}")
    }

    fun i(tag: String, message: String) {
        Log.i("$TAG-$tag", message)
        write("I", tag, message, null)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w("$TAG-$tag", message, throwable)
        write("W", tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e("$TAG-$tag", message, throwable)
        write("E", tag, message, throwable)
    }

    private fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Calling init again does not wrap the handler a second time.
        if (prev is TelbenexCrashHandler) return
        Thread.setDefaultUncaughtExceptionHandler(TelbenexCrashHandler(prev))
    }

    private class TelbenexCrashHandler(
        private val next: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            e("Crash", "uncaught thread=${thread.name}", throwable)
            // Forwarding keeps the previous handler's behaviour; with no previous handler, the
            // exception is only logged.
            next?.uncaughtException(thread, throwable)
        }
    }

    private fun write(level: String, tag: String, message: String, t: Throwable?) {
        // Before init, messages reach Logcat only.
        val file = logFile ?: return
        val line = buildString {
            append(synchronized(timeFormat) { timeFormat.format(Date()) })
            append(' ')
            append(level)
            append('/')
            append(tag)
            append(" [")
            append(Thread.currentThread().name)
            append("] ")
            append(message)
            if (t != null) {
                append('\n')
                append(Log.getStackTraceString(t))
            }
            append('\n')
        }
        synchronized(lock) {
            // File errors are swallowed so that a failed write does not throw to the caller.
            runCatching {
                // Once the file passes 512 KiB, it replaces telbenex-last.log, keeping at most two
                // files.
                if (file.exists() && file.length() > MAX_BYTES) {
                    val backup = File(file.parentFile, "telbenex-last.log")
                    if (backup.exists()) backup.delete()
                    file.renameTo(backup)
                }
                file.appendText(line)
            }
        }
    }
}

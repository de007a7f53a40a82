/*
 * Records microphone audio to an AAC/MPEG-4 file in the app's no-backup storage, one recording at
 * a time. start() configures and launches a MediaRecorder, then keeps it along with its output
 * file and start time. stop() or cancel() ends the recording, and both clear that state before
 * they stop and release the recorder. stop() returns the file and its length in whole seconds,
 * while cancel() deletes the file.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    fun start(): Result<Unit> = runCatching {
        // Calling start while a recording is active returns success without doing anything.
        if (recorder != null) return@runCatching
        val directory = File(context.noBackupFilesDir, "pending_voice").apply { mkdirs() }
        val output = File(directory, "voice_${System.currentTimeMillis()}.m4a")
        val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        nextRecorder.setAudioSamplingRate(44_100)
        nextRecorder.setAudioEncodingBitRate(96_000)
        nextRecorder.setOutputFile(output.absolutePath)
        try {
            nextRecorder.prepare()
            nextRecorder.start()
        } catch (e: Exception) {
            // On failure, the recorder is released and the partial file deleted, then the error is
            // rethrown so the Result carries it. The recorder fields are never assigned.
            runCatching { nextRecorder.release() }
            output.delete()
            throw e
        }
        recorder = nextRecorder
        outputFile = output
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop(): Result<RecordedVoice> = runCatching {
        val active = checkNotNull(recorder) { "当前没有正在录制的语音" }
        val output = checkNotNull(outputFile) { "录音文件不存在" }
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        recorder = null
        outputFile = null
        startedAt = 0L
        val stopResult = runCatching { active.stop() }
        runCatching { active.release() }
        // Recordings shorter than one second are discarded.
        check(durationMs >= 1_000L) { "说话时间太短".also { output.delete() } }
        check(stopResult.isSuccess) { "录音失败".also { output.delete() } }
        // The checks run in order: recording too short, then stop failure, then missing or empty
        // output.
        check(output.exists() && output.length() > 0L) { "录音失败" }
        // The duration rounds down to whole seconds, so 2,750 ms gives 2.
        RecordedVoice(output, (durationMs / 1_000L).toInt())
    }

    fun cancel() {
        val active = recorder
        val output = outputFile
        recorder = null
        outputFile = null
        startedAt = 0L
        runCatching { active?.stop() }
        runCatching { active?.release() }
        output?.delete()
    }
}

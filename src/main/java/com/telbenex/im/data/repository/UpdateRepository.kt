/*
 * Checks the server for a newer app version, remembers a required (forced) update across restarts,
 * and downloads the update APK into the cache directory. checkLatest sends every check through a
 * SharedReadCache keyed by Unit, and on a real fetch, fetchLatest talks to the API. A successful
 * fetch updates requiredUpdate and writes it to preferences, so the constructor can restore it on
 * the next launch. downloadApk streams the file to a temporary ".part" file, then renames it to
 * ".apk" only after checking its length.
 */
package com.telbenex.im.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.telbenex.im.core.network.LatestVersionDto
import com.telbenex.im.core.network.TelbenexApi
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateRepository(
    private val cacheDir: File,
    private val api: TelbenexApi,
    private val okHttpClient: OkHttpClient,
    private val preferences: SharedPreferences? = null
) {
    /**
     * Builds the repository from an app Context, using its cache directory and a private
     * "app_updates" preferences file.
     */
    constructor(
        appContext: Context,
        api: TelbenexApi,
        okHttpClient: OkHttpClient
    ) : this(
        cacheDir = appContext.cacheDir,
        api = api,
        okHttpClient = okHttpClient,
        preferences = appContext.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    )

    /**
     * The second argument is 15 * 60_000 = 900,000.
     */
    private val checks = SharedReadCache<Unit, UpdateCheckResult>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        15 * 60_000L
    )

    // 10238 is the version code of this build.
    private val _requiredUpdate = MutableStateFlow<LatestVersionDto?>(
        runCatching {
            // Restores the saved required update only if it is still forced and newer than this
            // build; if the JSON cannot be parsed, runCatching turns that into null.
            preferences?.getString("required_version", null)
                ?.let { Gson().fromJson(it, LatestVersionDto::class.java) }
                ?.takeIf { it.forceUpdate && it.versionCode > 10238 }
        }.getOrNull()
    )
    val requiredUpdate: StateFlow<LatestVersionDto?> = _requiredUpdate.asStateFlow()

    /**
     * The overload with no arguments always passes force = true.
     */
    suspend fun checkLatest(): Result<UpdateCheckResult> = checkLatest(force = true)

    suspend fun checkLatest(force: Boolean): Result<UpdateCheckResult> {
        // CancellationException is rethrown rather than kept in the Result, so cancelling the
        // caller's coroutine still stops it.
        return runCatching {
            checks.get(Unit, force) { fetchLatest().getOrThrow() }
        }.onFailure { error ->
            if (error is CancellationException) throw error
        }
    }

    private suspend fun fetchLatest(): Result<UpdateCheckResult> = runCatching {
        val response = api.latestVersion(currentVersion = 10238)
        require(response.isSuccessful) { "检查更新失败" }
        val body = response.body() ?: error("检查更新失败")
        // If the body reports failure, require(false) throws IllegalArgumentException with the
        // server's displayMessage.
        if (!body.isSuccess) require(false) { body.displayMessage }
        val payload = body.data ?: return@runCatching UpdateCheckResult.NoUpdate
        val latest = payload.latest
        if (!payload.needUpdate || latest == null || latest.versionCode <= 10238) {
            UpdateCheckResult.NoUpdate
        } else {
            UpdateCheckResult.HasUpdate(latest)
        }
    }.also { result ->
        if (result.isSuccess) {
            // A non-forced update or NoUpdate sets this to null, which clears any requirement
            // restored at startup.
            _requiredUpdate.value = (result.getOrNull() as? UpdateCheckResult.HasUpdate)
                ?.latest
                ?.takeIf { it.forceUpdate }
            // Errors while saving preferences are swallowed, so the check still succeeds even if
            // they happen.
            runCatching {
                preferences?.edit()?.apply {
                    val required = _requiredUpdate.value
                    if (required == null) remove("required_version")
                    else putString("required_version", Gson().toJson(required))
                }?.apply()
            }
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
    }

    suspend fun downloadApk(
        downloadUrl: String,
        versionName: String,
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // Turns the name into a safe file-name part: blank becomes "latest", characters outside
        // [A-Za-z0-9._-] become "_", and it is cut to 60 characters. For example, "v1.2 beta"
        // becomes "v1.2_beta".
        val safeVersion = versionName.ifBlank { "latest" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(60)
        val fileName = "telbenex_update_${safeVersion}_"
        val tempFile = File.createTempFile(fileName, ".part", cacheDir)
        // Uses the unique temp name with ".part" replaced by ".apk", so two downloads never share
        // a target.
        val targetFile = File(cacheDir, tempFile.name.removeSuffix(".part") + ".apk")
        var committed = false
        try {
            val request = Request.Builder().url(downloadUrl).build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    require(false) { "下载失败：${response.code}" }
                }
                val body = response.body ?: error("下载失败")
                val expectedBytes = body.contentLength()
                var completedBytes = 0L
                FileOutputStream(tempFile).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            completedBytes += read
                            if (expectedBytes > 0) {
                                // Progress is capped at 0.99, so 1f is reported only after the
                                // rename succeeds.
                                val progress = (completedBytes.toFloat() / expectedBytes).coerceIn(0f, 0.99f)
                                withContext(Dispatchers.Main) { onProgress(progress) }
                            }
                        }
                    }
                }
                // contentLength is -1 when the length is unknown, and then only the empty-download
                // check applies. For example, if 1000 bytes were expected and 900 arrived, this
                // throws.
                if (completedBytes == 0L || (expectedBytes >= 0L && completedBytes != expectedBytes)) {
                    throw IOException("安装包下载不完整，请重试")
                }
            }
            currentCoroutineContext().ensureActive()
            if (!tempFile.renameTo(targetFile)) throw IOException("无法保存安装包，请检查存储空间")
            withContext(Dispatchers.Main) { onProgress(1f) }
            committed = true
            targetFile
        } finally {
            // On any failure or cancellation, the target is removed. Deleting the temp file is
            // harmless after a successful rename.
            if (!committed) targetFile.delete()
            tempFile.delete()
        }
    }
}

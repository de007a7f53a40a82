/*
 * Plays a media URL in a full-screen Compose dialog with a Media3 ExoPlayer, shared by the video
 * and audio entry points. For http/https URLs the load effect first asks chatVideoCache for an
 * existing cached file and plays it. Without one, it acquires a VideoStreamingCache lease and
 * builds the media source from its factory; other URLs play directly. Incrementing saveRequest
 * runs a separate effect that reuses or downloads the cached file and copies it to the gallery.
 * The cached file and the lease live in state and are closed by dispose effects, and player errors
 * become user text through videoPlaybackErrorText.
 */
package com.telbenex.im.feature.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.VideoStreamingCache
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.components.saveVideoFileToGallery
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 使用 Media3 播放视频。 */
@Composable
fun VideoPlayerDialog(url: String, onDismiss: () -> Unit) {
    // Enables the save button, which still appears only for remote URLs (see the header row).
    MediaPlayerPreviewDialog(url = url, allowSave = true, onDismiss = onDismiss)
}

/** 使用同一套播放器播放音频附件。 */
@Composable
fun AudioPreviewDialog(url: String, onDismiss: () -> Unit) {
    MediaPlayerPreviewDialog(url = url, allowSave = false, onDismiss = onDismiss)
}

@Composable
private fun MediaPlayerPreviewDialog(url: String, allowSave: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val userId = AppContainer.sessionManager.uid
    val isRemote = remember(url) { Uri.parse(url).scheme in setOf("http", "https") }
    // Keyed on url and userId, so a different URL or account starts with fresh state and a fresh
    // player.
    val streamingLease = remember(url, userId) { mutableStateOf<VideoStreamingCache.Lease?>(null) }
    val cachedVideo = remember(url, userId) { mutableStateOf<CachedVideo?>(null) }
    val downloadProgress = remember(url, userId) { mutableStateOf<Float?>(null) }
    // Starts true for remote URLs so the caching indicator shows before the load effect runs.
    val isDownloading = remember(url, userId) { mutableStateOf(isRemote) }
    // Incrementing this from the retry button restarts the load effect.
    val retryCount = remember(url, userId) { mutableIntStateOf(0) }
    val isSaving = remember(url) { mutableStateOf(false) }
    // Each increment reruns the save effect; the initial 0 means nothing has been requested yet.
    val saveRequest = remember(url) { mutableIntStateOf(0) }
    val player = remember(url, userId) {
        // With decoder fallback on, ExoPlayer may try a lower-priority decoder when the preferred
        // one fails to initialise.
        val renderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        ExoPlayer.Builder(context, renderersFactory).build()
    }
    // Keyed on the player, so a newly built player starts without an error or stale state.
    val errorText = remember(player) { mutableStateOf<String?>(null) }
    val playbackState = remember(player) { mutableIntStateOf(player.playbackState) }
    // Launched only on pre-Q devices without WRITE_EXTERNAL_STORAGE; a grant becomes an ordinary
    // save request.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            saveRequest.intValue += 1
        } else {
            AppMessages.toast(context, "保存视频需要相册存储权限", Toast.LENGTH_SHORT).show()
        }
    }

    // The previous value is captured in video, so replacing cachedVideo or leaving composition
    // closes the old file handle.
    DisposableEffect(cachedVideo.value) {
        val video = cachedVideo.value
        onDispose {
            video?.close()
        }
    }
    // Reruns on a new URL, a new account or a retry, and cancels any load still in progress.
    LaunchedEffect(url, userId, retryCount.intValue) {
        errorText.value = null
        isDownloading.value = isRemote
        try {
            val mediaUri = if (isRemote) {
                // A cache hit is kept in cachedVideo and played from its file; a null result falls
                // back to streaming the original URL.
                chatVideoCache.acquireExisting(context.applicationContext, userId, url)
                    .also { cachedVideo.value = it }
                    ?.let { Uri.fromFile(it.file) }
                    ?: Uri.parse(url)
            } else {
                Uri.parse(url)
            }
            // The account may have changed while suspended; the file acquired for the old owner is
            // closed and playback is not prepared.
            if (userId != AppContainer.sessionManager.uid) {
                cachedVideo.value?.close()
                cachedVideo.value = null
                return@LaunchedEffect
            }
            // A lease is acquired at most once per URL and account, so retries reuse the existing
            // one.
            if (isRemote && cachedVideo.value == null && streamingLease.value == null) {
                var lease: VideoStreamingCache.Lease? = null
                try {
                    withContext(Dispatchers.IO) {
                        lease = VideoStreamingCache.acquire(context.applicationContext, userId)
                    }
                    // 交给状态持有后，由释放逻辑负责关闭
                    streamingLease.value = lease
                    // Clearing the local after hand-off makes the finally block close the lease
                    // only when it never reached state, such as on cancellation or an exception.
                    lease = null
                } finally {
                    lease?.close()
                }
            }
            isDownloading.value = false
            val mediaItem = MediaItem.fromUri(mediaUri)
            val streamingFactory = streamingLease.value?.factory
            // The streaming factory is used only when there is no cached file; a cached file plays
            // from its file URI through setMediaItem.
            if (streamingFactory != null && cachedVideo.value == null) {
                player.setMediaSource(DefaultMediaSourceFactory(streamingFactory).createMediaSource(mediaItem))
            } else {
                player.setMediaItem(mediaItem)
            }
            player.prepare()
            // Playback starts only if the screen is resumed; otherwise it stays prepared and waits
            // for the user.
            player.playWhenReady = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restart or leaving composition is not reported as an
            // error.
            throw e
        } catch (e: Exception) {
            isDownloading.value = false
            // The exception message, or a fallback, opens the error panel with its retry button.
            errorText.value = e.message ?: "视频缓存失败，请重试"
        }
    }
    LaunchedEffect(saveRequest.intValue, url) {
        // Ignores the initial 0 and any request that arrives while a save is already running.
        if (saveRequest.intValue == 0 || isSaving.value) return@LaunchedEffect
        isSaving.value = true
        var transientLease: VideoStreamingCache.Lease? = null
        try {
            if (cachedVideo.value == null && streamingLease.value != null) {
                // A separate lease is acquired for the download only while streaming is in use
                // without a cached file.
                transientLease = VideoStreamingCache.acquire(context.applicationContext, userId)
            }
            // In Media3, this flag makes the cache data source bypass the cache and read upstream
            // when a cache read fails.
            transientLease?.factory?.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            // Reuses the cached file when present; otherwise chatVideoCache.acquire downloads it.
            // Its progress callback feeds downloadProgress, which drives the percentages shown in
            // the labels.
            val savedVideo = cachedVideo.value ?: chatVideoCache.acquire(
                context = context.applicationContext,
                owner = userId,
                url = url,
                sourceFactory = transientLease?.factory,
                progress = { progress -> downloadProgress.value = progress },
            )
            // Same account check as the load effect: the acquired video is closed and the gallery
            // copy is skipped.
            if (userId != AppContainer.sessionManager.uid) {
                savedVideo.close()
                return@LaunchedEffect
            }
            // Storing it in state hands the video to the DisposableEffect keyed on cachedVideo,
            // which closes it later.
            cachedVideo.value = savedVideo
            // result.alreadySaved selects which of the two confirmation toasts is shown.
            val result = saveVideoFileToGallery(context.applicationContext, savedVideo.file)
            AppMessages.toast(
                context,
                if (result.alreadySaved) "这个视频已保存到相册" else "视频已保存到相册",
                Toast.LENGTH_SHORT,
            ).show()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppMessages.toast(context, e.message ?: "视频保存失败", Toast.LENGTH_SHORT).show()
        } finally {
            // The transient lease is closed on every path, and clearing isSaving re-enables the
            // save button.
            transientLease?.close()
            isSaving.value = false
        }
    }
    // Disposal runs when the player key changes or the dialog leaves composition. It releases the
    // player and closes the streaming lease held in state.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                playbackState.intValue = state
            }

            override fun onPlayerError(error: PlaybackException) {
                // Forces IDLE on error; the error panel is checked first in the layout, so it
                // takes precedence over the spinner.
                playbackState.intValue = Player.STATE_IDLE
                errorText.value = videoPlaybackErrorText(error)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
            streamingLease.value?.close()
            streamingLease.value = null
        }
    }
    // Only pauses; nothing resumes playback on ON_RESUME.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { player.pause() }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding(), contentAlignment = Alignment.Center) {
            // onRelease detaches the view from the player, and update reattaches whichever player
            // is current after recomposition.
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        this.player = player
                        useController = true
                        controllerShowTimeoutMs = 3_000
                        keepScreenOn = true
                    }
                },
                onRelease = { playerView -> playerView.player = null },
                update = { playerView -> playerView.player = player },
                modifier = Modifier.fillMaxSize(),
            )
            // The error panel is checked before the loading state, so an error hides the spinner.
            if (errorText.value != null) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errorText.value ?: "", color = Color.White)
                    TextButton(onClick = { retryCount.intValue += 1 }) { Text("重试播放") }
                    TextButton(
                        onClick = {
                            runCatching {
                                val target = Uri.parse(url)
                                // Other schemes, such as file paths, make require throw;
                                // runCatching turns that into the same toast as a missing external
                                // player.
                                require(target.scheme in setOf("https", "http", "content"))
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(target, if (allowSave) "video/*" else "audio/*")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                )
                            }.onFailure {
                                AppMessages.toast(context, "没有可用的外部播放器", Toast.LENGTH_SHORT).show()
                            }
                        },
                    ) { Text("用外部播放器打开") }
                }
            } else if (isDownloading.value || playbackState.intValue == Player.STATE_BUFFERING || playbackState.intValue == Player.STATE_IDLE) {
                // The spinner shows while caching, buffering or idle, which covers the time before
                // prepare and after a failed load.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White)
                    if (isDownloading.value) {
                        val progress = downloadProgress.value
                        // progress is a fraction: 0.375 shows "37%", because toInt truncates 37.5.
                        // Only the save download writes it, so plain loading shows no percentage.
                        Text(
                            text = if (progress == null) "正在缓存…" else "正在缓存 ${(progress * 100).toInt()}%",
                            color = Color.White,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
            }
            Row(
                Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Only video from a remote URL can be saved; local and audio URLs get no save
                // button.
                if (allowSave && isRemote) {
                    TextButton(
                        enabled = !isSaving.value,
                        onClick = {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // Below Android Q, the legacy storage permission is requested
                                // first, and the launcher callback then increments saveRequest.
                                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            } else {
                                saveRequest.intValue += 1
                            }
                        },
                    ) {
                        val progress = downloadProgress.value
                        Text(
                            text = when {
                                // The label shows a percentage only while saving and once the
                                // download has reported progress.
                                !isSaving.value -> "保存到相册"
                                progress == null -> "保存中"
                                else -> "保存中 ${(progress * 100).toInt()}%"
                            },
                            color = Color.White,
                        )
                    }
                }
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭") }
            }
        }
    }
}

/**
 * Walks the cause chain from error.cause and uses the first HTTP invalid-response exception found.
 */
fun videoPlaybackErrorText(error: PlaybackException): String {
    // 优先按 HTTP 响应码给出提示，否则按播放错误码处理。
    val responseCode = generateSequence(error.cause) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
        ?.responseCode
    if (responseCode != null) {
        return when (responseCode) {
            // For example, 401 or 403 gives the access/expired-link message, while 500 falls to
            // the else branch with the code in the text.
            403, 401 -> "视频访问权限不足或链接已过期，请重新获取视频"
            404, 410 -> "视频文件不存在或已被删除"
            else -> "视频服务器暂时无法访问（$responseCode），请稍后重试"
        }
    }
    // Falls back to the Media3 error code only when no HTTP response code is found in the chain.
    return videoPlaybackErrorCodeText(error.errorCode)
}

/**
 * Groups Media3 error codes into network, cleartext, container-parsing and decoding messages; any
 * other code is shown with its number.
 */
fun videoPlaybackErrorCodeText(errorCode: Int): String = when (errorCode) {
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "视频连接失败，请检查网络后重试"
    PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "视频使用不安全的 HTTP 地址，请使用 HTTPS 视频链接"
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "视频格式不支持或文件不完整，请重新发送视频"
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "当前设备无法解码此视频，可尝试其他播放器或发送兼容格式的视频"
    else -> "视频加载失败，请重试或使用其他播放器（${errorCode}）"
}

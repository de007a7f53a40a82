package com.telbenex.im.feature.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.LatestVersionDto
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Download/progress/install wiring for an APK update release. */
class ApkUpdateActions(
    val downloading: Boolean,
    val progress: Float,
    val errorMessage: String?,
    val hasPendingInstall: (LatestVersionDto) -> Boolean = { false },
    val downloadAndInstall: (LatestVersionDto) -> Unit,
)

@Composable
fun rememberApkUpdateActions(): ApkUpdateActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var pendingPath by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingVersion by rememberSaveable { mutableStateOf<String?>(null) }

    fun reportFailure(exception: Exception) {
        AppFileLogger.w("Update", "APK update failed", exception)
        errorMessage = when (exception) {
            is SecurityException -> "无法请求安装，请检查系统的“安装未知应用”设置后重试"
            is ActivityNotFoundException -> "无法打开系统安装或授权界面，请在系统设置中检查后重试"
            is IOException -> "下载失败，请检查网络和存储空间后重试"
            else -> exception.message ?: "更新失败，请稍后重试"
        }
    }

    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    fun install(context: Context, file: File) {
        // 安装前校验安装包仍然存在且非空
        require(file.isFile && file.length() > 0L) { "安装包不存在或已被清理，请重新下载" }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    val installPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        try {
            pendingPath?.let(::File)?.let { apk ->
                if (canInstall(context)) {
                    install(context, apk)
                    errorMessage = null
                } else {
                    errorMessage = "尚未允许安装未知应用，授权后可点击更新按钮继续安装，无需重新下载"
                }
            }
        } catch (e: Exception) {
            reportFailure(e)
        }
    }
    return ApkUpdateActions(
        downloading,
        progress,
        errorMessage,
        { latest ->
            pendingVersion == "${latest.versionName}|${latest.downloadUrl}" &&
                pendingPath?.let(::File)?.let { it.isFile && it.length() > 0L } == true
        },
        { latest ->
            if (!downloading) {
                downloading = true
                errorMessage = null
                progress = 0f
                scope.launch {
                    try {
                        require(latest.downloadUrl.isNotBlank()) { "更新地址暂不可用，请稍后重试" }
                        // 缓存命中时跳过下载，直接安装或请求授权
                        val cacheKey = "${latest.versionName}|${latest.downloadUrl}"
                        val apk = pendingPath?.let(::File)
                            ?.takeIf { pendingVersion == cacheKey && it.isFile && it.length() > 0L }
                            ?: AppContainer.updateRepository
                                .downloadApk(latest.downloadUrl, latest.versionName) { progress = it }
                        pendingPath = apk.absolutePath
                        pendingVersion = cacheKey
                        progress = 1f
                        if (canInstall(context)) {
                            install(context, apk)
                        } else {
                            installPermissionLauncher.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        reportFailure(e)
                    } finally {
                        downloading = false
                    }
                }
            }
        }
    )
}

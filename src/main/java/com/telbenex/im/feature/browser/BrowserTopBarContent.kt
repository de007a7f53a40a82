/*
 * Renders the browser screen's Material top app bar from state holders owned by the caller, so
 * changes to the title, URL, menu or unavailable values recompose it. The navigation and close
 * buttons both finish the activity. The overflow menu offers retry, copying the current URL,
 * opening it externally and a downloads screen. Its open flag is set by its button and cleared by
 * dismissal and by each item before that item acts.
 */
package com.telbenex.im.feature.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

/**
 * Implementing the composable function type lets an instance be passed directly as a content
 * lambda; it reads its MutableState fields during composition, so it recomposes when they change.
 */
internal class BrowserTopBarContent(
    private val title: MutableState<String>,
    private val currentUrl: MutableState<String>,
    private val activity: BrowserActivity,
    private val menu: MutableState<Boolean>,
    private val unavailable: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val retry: () -> Unit,
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        TopAppBar(
            title = { Text(title.value.ifBlank { currentUrl.value }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = activity::finish) {
                    Icon(Icons.AutoMirrored.Default.ArrowBack, null)
                }
            },
            actions = {
                IconButton(onClick = activity::finish) {
                    Icon(Icons.Default.Close, null)
                }
                // The menu is anchored to its button through the surrounding Box
                Box {
                    IconButton(onClick = { menu.value = true }) {
                        Icon(Icons.Default.MoreVert, null)
                    }
                    DropdownMenu(menu.value, { menu.value = false }) {
                        // Retry stays visible but disabled while unavailable is true.
                        DropdownMenuItem(
                            text = { Text("重试") },
                            enabled = !unavailable.value,
                            onClick = {
                                menu.value = false
                                retry()
                            },
                        )
                        // Copies the current URL rather than the displayed title, which may differ
                        // from it.
                        DropdownMenuItem(
                            text = { Text("复制链接") },
                            onClick = {
                                menu.value = false
                                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                                clipboard?.setPrimaryClip(ClipData.newPlainText("网页链接", currentUrl.value))
                                Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("在系统浏览器打开") },
                            onClick = {
                                menu.value = false
                                activity.openExternal(currentUrl.value)
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("下载管理") },
                            onClick = {
                                menu.value = false
                                showBrowserDownloads(activity)
                            },
                        )
                    }
                }
            },
        )
    }
}

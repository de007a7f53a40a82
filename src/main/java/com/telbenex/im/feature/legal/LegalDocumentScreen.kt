/*
 * Shows a legal document of the given type under a back top bar. Content starts as null, which
 * shows a spinner. A coroutine then fills it from LegalDocumentLoader, and the text is shown
 * either as a centred message or as padded markdown. Both the remembered content and the load
 * effect are keyed on type, so switching type restarts the whole cycle.
 */
package com.telbenex.im.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telbenex.im.core.legal.LegalDocumentLoader
import com.telbenex.im.core.legal.LegalDocumentType
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.theme.telegramSecondaryText

@Composable
fun LegalDocumentScreen(
    type: LegalDocumentType,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Keying remember on type drops the previous document's text when type changes, so the spinner
    // shows again instead of stale content.
    var content by remember(type) { mutableStateOf<String?>(null) }

    // When type changes, the effect cancels its earlier coroutine before launching a new one for
    // the new type.
    LaunchedEffect(type) {
        content = LegalDocumentLoader.load(context, type)
    }

    Scaffold(
        topBar = { TelbenexBackTopBar(type.title, onBack) },
        containerColor = Color.White
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Binding content to a local val lets the branches use it as a String; null means the
            // load has not finished.
            when (val loaded = content) {
                null -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                LOAD_ERROR -> Text(
                    text = loaded,
                    modifier = Modifier.align(Alignment.Center),
                    color = telegramSecondaryText,
                    style = MaterialTheme.typography.bodyMedium
                )
                else -> LegalMarkdownContent(
                    markdown = loaded,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }
}

/**
 * Only a loaded string exactly equal to this one is shown as a plain message; any other text,
 * including an empty one, goes to the markdown branch.
 */
private const val LOAD_ERROR = "文档加载失败，请稍后重试。"

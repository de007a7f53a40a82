package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.domain.model.ChatAppearancePreset
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.theme.chatWallpaper
import com.telbenex.im.ui.theme.themedPalette

private val themeModes = listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色")

/** Light / dark / system for the whole app, and this account's chat background preset. */
@Composable
fun ChatAppearanceScreen(
    onBack: () -> Unit,
    viewModel: ChatAppearanceViewModel = viewModel(),
) {
    val themeMode by viewModel.themeMode.collectAsState()
    val selected by viewModel.selected.collectAsState()
    Scaffold(topBar = { TelbenexBackTopBar("聊天外观", onBack) }) { padding ->
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding)) {
            AppearanceSectionTitle("主题模式")
            themeModes.forEach { (mode, label) ->
                TelbenexMenuRow(
                    label,
                    trailing = { RadioButton(selected = themeMode == mode, onClick = { viewModel.selectThemeMode(mode) }) },
                    showArrow = false,
                    onClick = { viewModel.selectThemeMode(mode) },
                )
            }
            AppearanceSectionTitle("聊天背景")
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(ChatAppearancePreset.entries) { preset ->
                    PresetTile(preset, preset == selected) { viewModel.select(preset) }
                }
            }
        }
    }
}

@Composable
private fun AppearanceSectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A small wallpaper sample with the preset's name; the chosen one is outlined in its accent. */
@Composable
private fun PresetTile(preset: ChatAppearancePreset, chosen: Boolean, onClick: () -> Unit) {
    val palette = preset.themedPalette
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier
            .clip(shape)
            .border(if (chosen) 2.dp else 0.5.dp, if (chosen) palette.accent else MaterialTheme.colorScheme.outlineVariant, shape)
            .clickable(onClick = onClick),
    ) {
        Spacer(Modifier.fillMaxWidth().height(72.dp).chatWallpaper(preset))
        Text(
            if (chosen) "✓ ${preset.title}" else preset.title,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp, horizontal = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

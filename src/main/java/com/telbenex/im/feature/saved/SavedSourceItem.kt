/*
 * Draws one saved source as a clickable ListItem in a lazy list row, given the scope, row index,
 * composer and a change bitmask. The SavedSource at index in items supplies the headline, a line
 * of kind label and source id, and a trailing forward icon. Clicks go to an OpenSavedSource built
 * from model and source, remembered until either changes. The replace group opened before the
 * handler is closed only after the ListItem.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.telbenex.im.domain.model.SavedSource

class SavedSourceItem(
    private val items: List<Any?>,
    private val model: SavedMessagesViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var internalChanged = changed
        // Bits 1–2 of changed describe scope and bits 4–5 describe index; zero bits are filled
        // from the composer with 0b0100 for changed or 0b0010 for same.
        if (changed and 0b0110 == 0) internalChanged = internalChanged or if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0) internalChanged = internalChanged or if (composer.changed(index)) 0b00100000 else 0b00010000
        // Skip when neither the scope nor the index changed
        if (!composer.shouldExecute(internalChanged and 0b10010011 != 0b10010010, internalChanged and 0b0001)) {
            // Skipping also needs bit 7 from the caller; changed = 0 with both values the same
            // gives 0b00010010, not 0b10010010, so the body runs.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, internalChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        // Every element of items must be a SavedSource, or this cast throws.
        val source = items[index] as SavedSource
        composer.startReplaceGroup(297835005)
        // Click handler is remembered per model and source
        composer.startReplaceGroup(1395087473)
        // changedInstance checks model by identity and changed checks source by equals; either
        // difference rebuilds the handler.
        val invalid = composer.changedInstance(model) or composer.changed(source)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = OpenSavedSource(model, source)
            composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        // The supporting line joins the kind's label and sourceId with " · ", and the icon has no
        // content description.
        ListItem(
            headlineContent = { Text(source.label()) },
            supportingContent = { Text("${source.kind.label()} · ${source.sourceId}") },
            trailingContent = { Icon(Icons.Rounded.Forward, null) },
            modifier = Modifier.clickable(onClick = onClick),
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}

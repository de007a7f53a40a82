/*
 * Draws one category row of a lazy list as a FilterChip, given the scope, row index, composer and
 * a change bitmask. The (category, label) pair at index comes from items, and the chip is selected
 * when the state in stateDelegate holds the same category. One click handler per model and
 * category is kept in the composer's remembered slots. Every start call on the composer is paired
 * with an end call before returning.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CategoryChip(
    private val items: List<Any?>,
    private val model: SavedMessagesViewModel,
    private val stateDelegate: State<SavedMessagesUiState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var internalChanged = changed
        // Bits 1–2 of changed describe scope and bits 4–5 describe index; when the caller leaves
        // them at zero, the composer is asked and fills in 0b0100 for changed or 0b0010 for same.
        if (changed and 0b0110 == 0) internalChanged = internalChanged or if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0) internalChanged = internalChanged or if (composer.changed(index)) 0b00100000 else 0b00010000
        // Skip when neither the scope nor the index changed
        if (!composer.shouldExecute(internalChanged and 0b10010011 != 0b10010010, internalChanged and 0b0001)) {
            // Skipping also needs bit 7 from the caller: changed = 0 with scope and index both the
            // same gives 0b00010010, which is not 0b10010010, so the body still runs.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, internalChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        composer.startReplaceGroup(295388919)
        // Every element of items must be a Pair of two Strings, or this cast throws.
        val (category, label) = items[index] as Pair<String, String>
        // Reading value during composition subscribes this row, so a category change in the state
        // recomposes it.
        val selected = stateDelegate.value.category == category
        // Click handler is remembered per model and category
        composer.startReplaceGroup(1395003024)
        // changedInstance compares model by identity and changed compares category by equals;
        // either difference rebuilds the handler.
        val invalid = composer.changedInstance(model) or composer.changed(category)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = SelectCategory(model, category)
            composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(label) },
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}

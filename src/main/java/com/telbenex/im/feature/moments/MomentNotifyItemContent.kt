/*
 * Draws one notification row of a lazy list, taking the item by index from the captured list.
 * Change flags for scope and index are merged into a dirty mask that decides whether the row is
 * skipped. The click action is a MomentNotifyOpenItemAction held in a remembered slot and rebuilt
 * only when the item or either callback changes, so the row keeps the same lambda across
 * recompositions.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.telbenex.im.domain.model.MomentNotify

internal class MomentNotifyItemContent(
    private val items: List<MomentNotify>,
    private val onOpenComment: (momentId: Long, commentId: Long) -> Unit,
    private val onOpenUser: (uid: Long, name: String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            // When the caller left the scope bits unset, 4 marks the scope as changed and 2 as
            // unchanged.
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked bits read exactly 146, which requires the unchanged
        // markers 2 and 16 set above.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-1071890912)
            composer.startReplaceGroup(1350897124)
            val invalid = composer.changed(item) or composer.changed(onOpenComment) or
                composer.changed(onOpenUser)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = MomentNotifyOpenItemAction(item, onOpenComment, onOpenUser)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            NotifyItemRow(item, onClick, composer, 0)
            // Closes the outer group; each start must be matched by an end in reverse order.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}

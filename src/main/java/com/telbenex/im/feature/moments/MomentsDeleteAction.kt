/*
 * Records one moment in deletingMoment when invoked; nothing is deleted here, only the pending
 * target is set.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.Moment

internal class MomentsDeleteAction(
    private val moment: Moment,
    private val deletingMoment: androidx.compose.runtime.MutableState<Moment?>
) : () -> Unit {
    override fun invoke() {
        deletingMoment.value = moment
    }
}

/*
 * Binds one moment to the view model so a tap toggles its like through toggleLike.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.Moment

internal class MomentsLikeAction(
    private val viewModel: MomentsViewModel,
    private val moment: Moment
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLike(moment)
    }
}

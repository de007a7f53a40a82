/*
 * Click handler that forwards to the view model's loadMore.
 */
package com.telbenex.im.feature.moments

internal class MomentNotifyLoadMoreAction(
    private val viewModel: MomentNotifyViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.loadMore()
    }
}

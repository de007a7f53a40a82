package com.telbenex.im.feature.global

/**
 * Adapts the view model's keyword handler to a plain (String) -> Unit callback.
 */
internal class GlobalSearchKeywordChange(
    private val viewModel: GlobalSearchViewModel,
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        viewModel.onKeywordChange(keyword)
    }
}

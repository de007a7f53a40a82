/*
 * Builds a click callback that, when invoked, writes the given row into the shared detail state.
 */
package com.telbenex.im.feature.call

import androidx.compose.runtime.MutableState

import com.telbenex.im.domain.model.RecentCall

fun recentCallSelectAction(
    detail: MutableState<RecentCall?>,
    row: RecentCall
): () -> Unit = { detail.value = row }

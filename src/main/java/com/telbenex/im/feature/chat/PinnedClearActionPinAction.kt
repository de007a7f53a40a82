/*
 * Resets the shared action pin id to null when invoked.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState

private class PinnedClearActionPinAction(private val actionPin: MutableState<Long?>) : () -> Unit {
    override fun invoke() { actionPin.value = null }
}

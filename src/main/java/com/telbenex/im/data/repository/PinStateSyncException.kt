/*
 * Wraps a pin-state sync failure's cause under a fixed message.
 */
package com.telbenex.im.data.repository

internal class PinStateSyncException(cause: Throwable) : Exception("Pin state synchronization failed", cause)

/*
 * Exposes the view model's dismissError as a bound function reference usable as a callback.
 */
package com.telbenex.im.feature.call

fun RecentCallsViewModel.dismissErrorAction(): () -> Unit = this::dismissError

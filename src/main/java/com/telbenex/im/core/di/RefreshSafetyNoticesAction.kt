/*
 * Wraps AppContainer.refreshSafetyNotices as a plain no-argument callback.
 */
package com.telbenex.im.core.di

val refreshSafetyNoticesAction: () -> Unit = AppContainer::refreshSafetyNotices

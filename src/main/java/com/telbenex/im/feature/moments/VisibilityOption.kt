/*
 * Pairs a visibility value with the title and subtitle text shown for it.
 */
package com.telbenex.im.feature.moments

internal data class VisibilityOption(val value: String, val title: String, val subtitle: String)

/*
 * Three ways the moments page can be shown, chosen by resolveMomentsPageMode.
 */
package com.telbenex.im.feature.moments

enum class MomentsPageMode {
    Feed,
    Mine,
    Friend
}

/*
 * Choices for the action button on the moments top bar.
 */
package com.telbenex.im.feature.moments

enum class MomentsTopBarAction { Publish, Notify }

/*
 * Carries a group's mute-all flag with a version number, defaulting to false and zero.
 */
package com.telbenex.im.core.network

data class GroupMuteStateDto(val muteAll: Boolean = false, val muteVersion: Long = 0)

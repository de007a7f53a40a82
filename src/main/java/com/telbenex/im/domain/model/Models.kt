/*
 * Declares the maximum group name length as a shared domain constant.
 */
package com.telbenex.im.domain.model

const val MAX_GROUP_NAME_LENGTH = 25

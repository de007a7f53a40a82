/*
 * Gives each auth form field role a Material filled icon, so screens choose icons by field role
 * rather than by icon name.
 */
package com.telbenex.im.feature.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.TagFaces
import androidx.compose.ui.graphics.vector.ImageVector

object AuthFieldIcons {
    val Person: ImageVector = Icons.Default.PersonOutline
    val Phone: ImageVector = Icons.Default.PhoneIphone
    val Lock: ImageVector = Icons.Default.Lock
    val Sms: ImageVector = Icons.Default.Sms
    val Email: ImageVector = Icons.Default.Email
    val Nickname: ImageVector = Icons.Default.TagFaces
    /**
     * Invite reuses the Sms icon, so these two fields look the same.
     */
    val Invite: ImageVector = Icons.Default.Sms
}

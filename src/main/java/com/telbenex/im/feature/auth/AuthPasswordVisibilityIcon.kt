/*
 * Draws the eye icon for a password field, reading the shared visible state so the icon redraws
 * when that state changes.
 */
package com.telbenex.im.feature.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AuthPasswordVisibilityIcon(
    private val visible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The icon shows the action a tap would take, so while the password is visible it shows
        // the crossed-out eye for hiding it.
        val imageVector =
            if (visible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility
        // The accessibility label follows the same rule as the icon.
        val contentDescription = if (visible.value) "隐藏密码" else "显示密码"

        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = authHintColor,
        )
    }
}

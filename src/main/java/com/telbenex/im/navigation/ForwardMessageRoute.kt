/*
 * Builds the forward-message screen from its back stack entry by turning the "msgIds" argument
 * into a list of ids, and pops the back stack both on back and once forwarding is done.
 */
package com.telbenex.im.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.chat.forward.ForwardMessageScreen

internal class ForwardMessageRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val rawIds = it.arguments?.getString("msgIds").orEmpty()
        // The whole string is decoded, split on "|", and each piece decoded again, with blanks
        // dropped: "a|b||" gives ["a", "b"], and a missing argument becomes "" and then an empty
        // list.
        val msgIds = Uri.decode(rawIds).split("|").map { part ->
            Uri.decode(part)
        }.filter { id -> id.isNotBlank() }
        val onBack: () -> Unit = { navController.popBackStack() }
        ForwardMessageScreen(
            msgIds = msgIds,
            onBack = onBack,
            onForwarded = { navController.popBackStack() },
        )
    }
}

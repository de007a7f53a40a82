/*
 * Shows the chat folders screen for a navigation entry and pops back to the previous entry when
 * that screen asks to go back.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telbenex.im.feature.folders.ChatFoldersScreen

class ChatFoldersDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ChatFoldersScreen(
            onBack = { navController.popBackStack() },
        )
    }
}

/*
 * Reads the group id from the back stack entry and hands it, with a back action, to the screen
 * that edits the group's name.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.EditGroupNameScreen

class EditGroupNameDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When the arguments or the "groupId" key are absent, this yields 0L, which is passed on
        // unchecked.
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        EditGroupNameScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
        )
    }
}

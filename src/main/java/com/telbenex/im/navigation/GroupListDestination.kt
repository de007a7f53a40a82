/*
 * Shows the list of groups and turns its callbacks into navigation: back pops, create pushes the
 * "groupCreate" route, and selecting a group opens its detail screen.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.GroupListScreen

class GroupListDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The literal "groupCreate" here must match the route that CreateGroupDestination pops
        // when it leaves the form.
        GroupListScreen(
            onBack = { navController.popBackStack() },
            onCreateGroup = { navController.navigate("groupCreate") },
            onOpenGroup = { groupId, title -> navController.navigate(Routes.groupDetail(groupId, title)) },
        )
    }
}

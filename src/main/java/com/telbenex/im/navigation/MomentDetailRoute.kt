/*
 * Reuses the moments list screen as a comment detail view, handing it the route's moment and
 * comment ids to highlight; tapping a user pushes that user's moments.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.moments.MomentsScreen

/** 评论详情路由 — 评论详情页，通过 momentId 和 commentId 导航 */
class MomentDetailRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // 从路由参数取 momentId 和 commentId
        val momentId = entry.arguments?.getLong("momentId")
        // Both ids are null only when the entry has no arguments bundle; a bundle missing a key
        // gives 0 from getLong.
        val commentId = entry.arguments?.getLong("commentId")

        // 复用 MomentsScreen 作为评论详情展示
        MomentsScreen(
            title = "评论详情",
            onBack = { navController.popBackStack() },
            onUserClick = { uid, name -> navController.navigate(Routes.userMoments(uid, name)) },
            highlightMomentId = momentId,
            highlightCommentId = commentId
        )
    }
}

/*
 * Shows LegalDocumentScreen for the document type named in the back-stack entry's type argument,
 * with back popping the stack.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.core.legal.LegalDocumentType
import com.telbenex.im.feature.legal.LegalDocumentScreen

class LegalDocumentDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument becomes an empty key, and whenever fromRouteKey yields null the
        // composable returns early and draws nothing for this entry.
        val type = LegalDocumentType.fromRouteKey(entry.arguments?.getString("type") ?: "") ?: return
        LegalDocumentScreen(
            type = type,
            onBack = { navController.popBackStack() },
        )
    }
}

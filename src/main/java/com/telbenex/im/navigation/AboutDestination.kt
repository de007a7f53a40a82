/*
 * Wraps AboutScreen as a navigation destination, wiring each of its callbacks to the held
 * NavHostController. Back pops the stack, and the two legal links push the route that
 * Routes.legalDocument builds for the chosen LegalDocumentType.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.core.legal.LegalDocumentType
import com.telbenex.im.feature.profile.AboutScreen

class AboutDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        AboutScreen(
            onBack = { navController.popBackStack() },
            onOpenUserAgreement = {
                navController.navigate(Routes.legalDocument(LegalDocumentType.USER_AGREEMENT))
            },
            onOpenPrivacyPolicy = {
                navController.navigate(Routes.legalDocument(LegalDocumentType.PRIVACY_POLICY))
            },
        )
    }
}

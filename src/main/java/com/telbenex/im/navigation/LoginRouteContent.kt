/*
 * Shows the login screen and maps its actions to navigation: success goes to the root destination,
 * and the other actions push registration, password recovery or a legal document route chosen by
 * document type.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.core.legal.LegalDocumentType
import com.telbenex.im.feature.auth.LoginScreen

internal class LoginRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(
            onLoginSuccess = {
                navController.navigate("root") { popUpTo("login") { inclusive = true } }
            },
            onRegister = {
                navController.navigate("register")
            },
            onForgetPassword = { navController.navigate("forgetPassword") },
            onOpenUserAgreement = { navController.navigate(Routes.legalDocument(LegalDocumentType.USER_AGREEMENT)) },
            onOpenPrivacyPolicy = { navController.navigate(Routes.legalDocument(LegalDocumentType.PRIVACY_POLICY)) },
        )
    }
}

/*
 * Turns taps on an annotated agreement sentence into actions: a tap on a "user_agreement" or
 * "privacy_policy" annotation opens that document, and a tap on unannotated text flips the
 * checkbox. The caller keeps the text's latest layout in textLayoutResult, and invoke runs inside
 * a pointer input block so handleTap receives each tap.
 */
package com.telbenex.im.feature.auth

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal class AuthAgreementTapHandler(
    private val annotated: AnnotatedString,
    private val onCheckedChange: (Boolean) -> Unit,
    private val checked: Boolean,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val onOpenUserAgreement: () -> Unit,
    private val onOpenPrivacyPolicy: () -> Unit,
) {
    suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures { offset ->
            handleTap(offset)
        }
    }

    private fun handleTap(offset: Offset) {
        // Taps that arrive before any layout is stored are ignored, because a pointer position
        // can't yet be mapped to a character index.
        val layoutResult = textLayoutResult.value ?: return
        val position = layoutResult.getOffsetForPosition(offset)
        if (annotated.getStringAnnotations("user_agreement", position, position).firstOrNull() != null) {
            onOpenUserAgreement()
            return
        }
        if (annotated.getStringAnnotations("privacy_policy", position, position).firstOrNull() != null) {
            onOpenPrivacyPolicy()
        }
        // Taps outside any annotated link toggle the checkbox.
        if (annotated.getStringAnnotations(position, position).isEmpty()) {
            onCheckedChange(!checked)
        }
    }
}

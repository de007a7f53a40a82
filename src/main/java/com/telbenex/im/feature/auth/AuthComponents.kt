/*
 * Shared Compose building blocks for the sign-in, registration and password screens: two scaffolds
 * hold a scrolling form column, and the fields, buttons and messages inside it take their state
 * and callbacks from the calling screen. Only three things are kept here as remembered state: the
 * password field's visibility flag, the agreement row's last text layout, and the captcha dialog's
 * question and answer. The agreement row hands its built text and that layout to
 * AuthAgreementTapHandler to react to taps on the link ranges. The captcha dialog calls onConfirm
 * only after a correct answer, so a screen can hold back its code request until then.
 */
package com.telbenex.im.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.telbenex.im.R
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.theme.telegramBlue
import kotlin.random.Random

/** Placeholder, hint and icon colour of the auth forms. */
internal val authHintColor = Color(0xFF8A94A0)

/** The form pages with a back bar: register, forgotten password, change password. */
@Composable
fun AuthScreenScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Scaffold padding comes first and imePadding comes before verticalScroll, so the scroll
    // viewport ends below the top bar and above the keyboard. The 24/16dp padding is applied after
    // the scroll, so it lies inside the content and scrolls with the form.
    Scaffold(topBar = { TelbenexBackTopBar(title, onBack) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            content = content,
        )
    }
}

/** The login page has no top bar; the brand header sits at the top of the form instead. */
@Composable
internal fun AuthLoginScaffold(content: @Composable ColumnScope.() -> Unit) {
    // Same modifier chain as AuthScreenScaffold, but with no Scaffold the status bar inset is
    // taken here, and the larger 48dp vertical padding sits inside the scrolling content.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        content = content,
    )
}

/**
 * Centred logo over the app name; a null contentDescription marks the logo as decorative for
 * accessibility services.
 */
@Composable
internal fun AuthBrandHeader() {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.app_logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(12.dp))
        Text("兔工通", style = MaterialTheme.typography.headlineSmall)
    }
}

@Composable
fun AuthHintText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = authHintColor)
}

@Composable
internal fun AuthSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * Fixed 12dp gap between stacked fields, so form spacing changes in one place.
 */
@Composable
fun AuthFieldSpacer() {
    Spacer(Modifier.height(12.dp))
}

/** A field's message under it: red for errors, otherwise the hint colour. */
@Composable
internal fun AuthMessageText(text: String, isError: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (isError) MaterialTheme.colorScheme.error else authHintColor,
    )
}

/**
 * Single-line outlined field with a hint-coloured leading icon and placeholder. The default
 * modifier fills the width, so a caller that passes its own modifier, such as a weighted one in a
 * Row, replaces that width rule.
 */
@Composable
internal fun AuthInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier.fillMaxWidth(),
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(placeholder, color = authHintColor) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = authHintColor) },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
    )
}

/** Hidden by default; the eye button shows the typed password. */
@Composable
fun AuthPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    // Plain remember keeps the flag across recompositions but not when the field leaves
    // composition, so a recreated field starts hidden again.
    val visible = remember { mutableStateOf(false) }
    // Keyed on the state object itself, which the line above never replaces, so the eye icon
    // composable is built once per field.
    val eye = remember(visible) { AuthPasswordVisibilityIcon(visible) }
    AuthInputField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        icon = AuthFieldIcons.Lock,
        keyboardType = KeyboardType.Password,
        trailingIcon = { IconButton(onClick = { visible.value = !visible.value }) { eye() } },
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
    )
}

/** A code field with its send button; the button counts down after a code was sent. */
@Composable
internal fun AuthCodeFieldRow(
    code: String,
    onCodeChange: (String) -> Unit,
    sendingCode: Boolean,
    leftSeconds: Int,
    onSendCode: () -> Unit,
    placeholder: String,
) {
    // weight(1f) gives the field all width left after the send button's natural width and the 8dp
    // gap.
    Row(verticalAlignment = Alignment.CenterVertically) {
        AuthInputField(code, onCodeChange, placeholder, AuthFieldIcons.Sms, KeyboardType.Number, Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // The button works only with no send in flight and a countdown of exactly 0. The sending
        // label wins over the countdown: sendingCode true with leftSeconds 30 shows the sending
        // text, while sendingCode false shows 30s until the caller brings leftSeconds back to 0.
        TextButton(onClick = onSendCode, enabled = !sendingCode && leftSeconds == 0) {
            Text(
                when {
                    sendingCode -> "发送中…"
                    leftSeconds > 0 -> "${leftSeconds}s"
                    else -> "获取验证码"
                },
            )
        }
    }
}

/**
 * Full-width 48dp button whose label is swapped for a 20dp spinner while loading, so its size does
 * not change between the two states.
 */
@Composable
fun AuthPrimaryButton(
    text: String,
    loading: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Disabled while loading, so one tap sends one request.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(10.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
        } else {
            Text(text)
        }
    }
}

/**
 * A full-width Box puts the text button at the end of its own line, or in the middle when centered
 * is true.
 */
@Composable
internal fun AuthLinkButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    underline: Boolean = false,
    centered: Boolean = false,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (centered) Alignment.Center else Alignment.CenterEnd) {
        TextButton(onClick = onClick, enabled = enabled) {
            Text(text, color = telegramBlue, textDecoration = if (underline) TextDecoration.Underline else null)
        }
    }
}

/** The agreement tick box; the two document names inside the sentence are links. */
@Composable
internal fun AuthAgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    // Built once with no keys, since the sentence and tags never change; each link range carries
    // its tag as a string annotation.
    val annotated = remember {
        buildAnnotatedString {
            append("我已阅读并同意")
            appendLink("user_agreement", "《用户协议》")
            append("和")
            appendLink("privacy_policy", "《隐私政策》")
        }
    }
    // Holds the last TextLayoutResult from onTextLayout and is null until the first layout. It is
    // passed as the state object, so the handler can read the newest layout at tap time.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Rebuilt on every recomposition with the current checked value and callbacks.
    val handler = AuthAgreementTapHandler(annotated, onCheckedChange, checked, layout, onOpenUserAgreement, onOpenPrivacyPolicy)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        // pointerInput is keyed on checked, so its gesture block restarts with the newly built
        // handler whenever the box is ticked or cleared. With a Unit key it would keep the first
        // handler and the checked value it was built with.
        Text(
            annotated,
            style = MaterialTheme.typography.bodySmall,
            color = authHintColor,
            onTextLayout = { layout.value = it },
            modifier = Modifier.pointerInput(checked) { handler.invoke(this) },
        )
    }
}

/**
 * The annotation's tag and value are both the given tag. withStyle closes only the colour span, so
 * pop is still needed to end the annotation before the following text.
 */
private fun AnnotatedString.Builder.appendLink(tag: String, text: String) {
    pushStringAnnotation(tag, tag)
    withStyle(SpanStyle(color = telegramBlue)) { append(text) }
    pop()
}

/**
 * The local arithmetic check before an SMS code is requested (there is no server captcha). A wrong
 * answer draws a new question.
 */
@Composable
internal fun AuthCaptchaDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Local function: each call draws a fresh pair of operands, each 1 to 9, because nextInt's
    // upper bound is exclusive.
    fun next() = LocalCaptcha(Random.nextInt(1, 10), Random.nextInt(1, 10))
    // remember keeps the first question across recompositions; only a wrong answer replaces it.
    var captcha by remember { mutableStateOf(next()) }
    var answer by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    TelbenexAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("安全验证") },
        text = {
            Column {
                Text("请计算：${captcha.label}")
                Spacer(Modifier.height(8.dp))
                // The filter keeps at most three digits, so toIntOrNull below never sees a sign or
                // an overflowing number. Any edit also clears the error line.
                OutlinedTextField(
                    value = answer,
                    onValueChange = { answer = it.filter(Char::isDigit).take(3); wrong = false },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                if (wrong) AuthMessageText("答案不正确，请重试", isError = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (answer.toIntOrNull() == captcha.answer) {
                    // The dialog does not close itself here, so the caller must stop composing it
                    // once onConfirm runs.
                    onConfirm()
                } else {
                    // After a wrong answer the error shows, the field is emptied and a new pair of
                    // operands is drawn, so the same question cannot be retried.
                    wrong = true
                    answer = ""
                    captcha = next()
                }
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

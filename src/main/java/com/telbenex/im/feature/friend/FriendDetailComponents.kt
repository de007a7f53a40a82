/*
 * Builds the pieces of a friend-detail screen in Jetpack Compose: a back-button row, a profile
 * section with a blurred avatar hero behind an overlapping card, and a list of actions ending in
 * full-width primary buttons. Each piece reads the same FriendDetail model, and the profile and
 * action sections also take an isSelf flag; together these decide which rows and labels appear.
 * The profile section adds the status-bar inset to both the hero height and the card offset. The
 * action section adds the navigation-bar inset to its final spacer.
 */
package com.telbenex.im.feature.friend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telbenex.im.domain.model.FriendDetail
import com.telbenex.im.ui.components.AccountStatusName
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.WeChatCell
import com.telbenex.im.ui.components.WeChatSectionGap
import com.telbenex.im.ui.theme.telbenexIconBlue

/**
 * The hero is 180dp tall plus the status bar, and the card starts at 120dp plus the status bar, so
 * the card always overlaps the bottom 60dp of the hero. For example, with a 24dp status bar the
 * hero spans 0–204dp and the card top sits at 144dp.
 */
private val FriendHeroHeight = 180.dp
private val FriendProfileCardTop = 120.dp

/**
 * statusBarsPadding pushes the white back icon below the status bar, by the same inset the hero
 * adds to its height.
 */
@Composable
fun FriendDetailHeroBar(onBack: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().statusBarsPadding().padding(start = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) } }
}

@Composable
fun FriendDetailProfileSection(detail: FriendDetail, isSelf: Boolean, onAvatarClick: () -> Unit, presenceText: String = "") {
    val name = detail.displayName
    // The ID line is shown only for friends or for the user's own profile; strangers see only the
    // nickname line.
    val showId = detail.isFriend || isSelf
    val density = LocalDensity.current
    // The inset is read in pixels and converted to dp once, so the hero and the card both shift
    // down by exactly the same amount.
    val statusBarPx = WindowInsets.statusBars.getTop(density)
    val statusBarDp = with(density) { statusBarPx.toDp() }
    val profileTop = FriendProfileCardTop + statusBarDp
    // Box stacks its children in order, so the hero is drawn first and the card column paints on
    // top of it.
    Box(modifier = Modifier.fillMaxWidth()) {
        Box(modifier = Modifier.fillMaxWidth().height(FriendHeroHeight + statusBarDp)) {
            FriendDetailHeroBackground(detail.avatar)
        }
        Column(modifier = Modifier.fillMaxWidth().padding(top = profileTop)) {
            // Presence is hidden for the own profile and for accounts that carry a status label
            FriendProfileCard(detail, name, showId, if (isSelf || detail.accountStatusLabel != null) "" else presenceText, onAvatarClick)
            Spacer(Modifier.height(10.dp))
            // Accounts flagged as deleted get an extra notice under the card; the rest of the
            // profile still renders.
            if (detail.userDeleted) Text("该账号已注销，历史资料仅供查看。", modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun FriendDetailHeroBackground(avatar: String?) {
    // Either branch fills the hero box, and the overlay below is drawn over whichever one ran.
    Box(modifier = Modifier.fillMaxSize()) {
        // A null or blank avatar falls back to a flat fill instead of attempting an image load.
        if (!avatar.isNullOrBlank()) {
            AsyncImage(
                model = avatar,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(16.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.fillMaxSize().background(
                    Color(0xFFBDBDBD),
                )
            )
        }
        // A 30% black layer is drawn last over the image or the fill, darkening whatever sits
        // behind the white back icon.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.30f)))
    }
}

@Composable
private fun FriendProfileCard(detail: FriendDetail, name: String, showId: Boolean, presenceText: String, onAvatarClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar only gets a click handler when an avatar URL exists, so onAvatarClick
            // never fires for the placeholder.
            TelbenexAvatar(detail.avatar, Modifier.size(65.dp).then(if (!detail.avatar.isNullOrBlank()) Modifier.clickable { onAvatarClick() } else Modifier), name)
            Spacer(Modifier.width(20.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes weight 1f, so a long name gives up space before the presence
                    // label does. That label is capped at 120dp and ellipsized to one line.
                    AccountStatusName(
                        text = name,
                        tag = detail.accountStatusLabel,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    )
                    if (presenceText.isNotBlank()) {
                        Spacer(Modifier.width(6.dp))
                        // Only presence text exactly equal to the online label uses
                        // telbenexIconBlue. Any other text, such as a last-seen string, uses
                        // onSurfaceVariant.
                        Text(presenceText, modifier = Modifier.widthIn(max = 120.dp), color = if (presenceText == "在线") telbenexIconBlue else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // A blank nickname falls back to the display name, so the line is never left
                // empty.
                Text("昵称：${detail.nickname.ifBlank { name }}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (showId) {
                    Spacer(Modifier.height(2.dp))
                    // A blank username falls back to the numeric userId.
                    Text("ID：${detail.username.ifBlank { detail.userId.toString() }}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}

@Composable
fun FriendDetailActionSection(detail: FriendDetail, isSelf: Boolean, isPending: Boolean, onRemark: () -> Unit, onDelete: () -> Unit, onBlock: () -> Unit, onMoments: () -> Unit, onComplaint: () -> Unit, onChat: () -> Unit, onAddFriend: () -> Unit, onUnblock: () -> Unit) {
    val density = LocalDensity.current
    // The navigation-bar inset is added to the bottom spacer so the last button clears the system
    // bar.
    val navBarPx = WindowInsets.navigationBars.getBottom(density)
    val navBarDp = with(density) { navBarPx.toDp() }
    Column(modifier = Modifier.fillMaxWidth()) {
        // Remark, delete and block appear only for friends who are not the user. The block cell is
        // hidden when status is 2, the same case that shows the unblock button below.
        if (detail.isFriend && !isSelf) { Column(modifier = Modifier.fillMaxWidth()) { WeChatCell("设置备注", onClick = onRemark); WeChatSectionGap(); WeChatCell("解除好友关系", onClick = onDelete); if (detail.status != 2) WeChatCell("拉入黑名单", onClick = onBlock) } }
        // Moments appears for friends or the own profile. Its leading gap is added only when the
        // friend cells sit above it. Report appears in every case, including the own profile.
        Column(modifier = Modifier.fillMaxWidth()) { if (detail.isFriend || isSelf) { if (detail.isFriend && !isSelf) WeChatSectionGap(); WeChatCell("朋友圈", onClick = onMoments); WeChatSectionGap() }; WeChatCell("举报", onClick = onComplaint) }
        // Label order matters: a deleted friend still gets a chat-history button, while a deleted
        // non-friend gets a disabled deleted-account label. The icon and the click route depend
        // only on isFriend, so the disabled deleted case still carries the add-friend icon. Any
        // pending operation disables the button.
        if (!isSelf) { Spacer(Modifier.height(16.dp)); FriendPrimaryButton(text = if (detail.userDeleted && detail.isFriend) "查看聊天记录" else if (detail.userDeleted) "账号已注销" else if (detail.isFriend) "发消息" else "添加好友", icon = if (detail.isFriend) Icons.Default.ChatBubbleOutline else Icons.Default.PersonAddAlt1, enabled = !isPending && (!detail.userDeleted || detail.isFriend), onClick = { if (detail.isFriend) onChat() else onAddFriend() }) }
        // Unblock is disabled while an operation is pending and passes its own container colour
        // instead of the default.
        if (detail.status == 2 && !isSelf) { Spacer(Modifier.height(10.dp)); FriendPrimaryButton("移出黑名单", Icons.Default.LockOpen, !isPending, onUnblock, Color(0xFFFF5252)) }
        // The spacer totals 24dp plus the navigation-bar inset, for example 72dp with a 48dp bar.
        Spacer(Modifier.height(24.dp + navBarDp))
    }
}

@Composable
fun FriendPrimaryButton(text: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit, containerColor: Color = Color(0xFF07C160)) {
    // A Row is used rather than a Button. When disabled, the background switches to a fixed colour
    // and the clickable modifier is dropped, so taps do nothing. Because the background comes
    // after the horizontal padding, the coloured shape is inset 18dp on each side.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).height(48.dp).background(if (enabled) containerColor else Color(0xFFE0E0E0), RoundedCornerShape(8.dp)).then(if (enabled) Modifier.clickable { onClick() } else Modifier), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Holds the fixed dialog texts for the three confirmable friend actions: delete, block and
 * unblock.
 */
package com.telbenex.im.feature.friend

enum class FriendConfirmAction(val title: String, val message: String, val confirmText: String) {
    Delete("解除好友关系", "确定要删除该好友吗？同时删除与该联系人的聊天记录？", "确认"),
    Block("拉入黑名单", "确定要拉黑该好友吗？同时您将不接受对方的消息？", "确认"),
    Unblock("取消黑名单", "确定要取消黑名单吗？", "确认")
}

/*
 * Defines search categories, each with a label and an empty-state hint. All and Text prompt for a
 * keyword instead.
 */
package com.telbenex.im.feature.chat

enum class SearchChatCategory(
    val label: String,
    val emptyHint: String
) {
    All("全部", "输入关键词搜索聊天记录，或切换分类查看媒体记录"),
    Text("文字", "输入关键词搜索文字消息"),
    Image("图片", "暂无图片消息"),
    Video("视频", "暂无视频消息"),
    File("文件", "暂无文件消息"),
    Voice("语音", "暂无语音消息"),
    Link("链接", "暂无链接消息")
}

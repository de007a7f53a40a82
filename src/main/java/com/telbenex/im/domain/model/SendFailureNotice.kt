/*
 * Turns a send-failure reason into user-facing text by trimming it and passing it through
 * accountStatusWording; only the two legacy account-loss texts, which differ only in comma width,
 * are replaced with peer-specific wording.
 */
package com.telbenex.im.domain.model

fun sendFailureNotice(
  reason: String,
  peerStatus: Int? = null,
  peerDeleted: Boolean = false
): String {
  val normalizedReason = reason.trim()
  val fallback = normalizedReason.accountStatusWording()
  val isLegacyAccountLoss = fallback in setOf(
    "账号不可用，请重新登录",
    "账号不可用,请重新登录"
  )
  if (!isLegacyAccountLoss) return fallback.ifBlank { "消息发送失败，请稍后重试" }
  // A deleted peer takes precedence over peerStatus 0, and anything else gets a generic
  // unavailable notice.
  if (peerDeleted) return "对方账号已注销，消息未发送"
  if (peerStatus == 0) return "对方账号已停用，消息未发送"
  return "消息未发送，账号暂不可用，请稍后重试"
}

fun isLegacySendRejection(reason: String): Boolean {
  val normalized = reason.trim()
  return normalized in setOf(
    "账号不可用，请重新登录",
    "账号不可用,请重新登录"
  ) || (
    normalized.startsWith("对方账号已") &&
      (reason.contains("无法发送") || reason.contains("消息未发送"))
    )
}

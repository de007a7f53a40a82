/*
 * Complaint categories, each pairing a code with a display label.
 */
package com.telbenex.im.domain.model

enum class ComplaintCategory(val code: String, val label: String) {
    Harassment("harassment", "骚扰辱骂"),
    Spam("spam", "广告垃圾信息"),
    Fraud("fraud", "诈骗"),
    Pornography("pornography", "色情低俗"),
    Violence("violence", "暴力威胁"),
    Other("other", "其他")
}

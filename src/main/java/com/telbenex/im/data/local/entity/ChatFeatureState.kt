package com.telbenex.im.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One string per key; the key's prefix names the kind ("folders", "burn:…", "cursor:…",
 * "pending-read:…", "recent-calls"), and the value is text or JSON that its owner parses.
 */
@Entity(tableName = "chat_feature_state")
data class ChatFeatureState(
    @PrimaryKey val key: String,
    val value: String,
)

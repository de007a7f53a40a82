package com.telbenex.im.feature.contacts

import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.pickerDisplayName

/**
 * 好友列表中每个用户的显示名取值函数。
 */
internal val PickerDisplayName: (User) -> String = { it.pickerDisplayName() }

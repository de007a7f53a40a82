package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

/**
 * Each invocation reads AppContainer.database afresh rather than holding one instance.
 */
val databaseRef15: () -> TelbenexDatabase = AppContainer::database

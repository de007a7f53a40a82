package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

/**
 * Each call reads AppContainer.database again, so no single instance is captured.
 */
val databaseRef10: () -> TelbenexDatabase = AppContainer::database

package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

/**
 * Calling this fetches AppContainer.database at call time, not at definition.
 */
val databaseRef14: () -> TelbenexDatabase = AppContainer::database

package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

/**
 * Database is looked up on every call, not captured once here.
 */
val databaseRef17: () -> TelbenexDatabase = AppContainer::database

package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

    /**
     * Each invocation calls database() anew; no instance is captured here.
     */
    private val databaseOf: () -> TelbenexDatabase = AppContainer::database

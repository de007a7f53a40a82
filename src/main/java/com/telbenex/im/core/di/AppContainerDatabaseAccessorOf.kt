package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

    /**
     * Calls database() on every invocation rather than holding one instance.
     */
    private val databaseAccessorOf: () -> TelbenexDatabase = AppContainer::database

package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

    /**
     * Every call re-runs database(); nothing is cached by this reference.
     */
    private val databaseSourceOf: () -> TelbenexDatabase = AppContainer::database

package com.telbenex.im.core.di

import com.telbenex.im.data.repository.AccountRiskRepository

/**
 * Each read yields a fresh reference bound to this repository.
 */
private val AccountRiskRepository.requireWritableFor: () -> Unit
    get() = this::requireWritable

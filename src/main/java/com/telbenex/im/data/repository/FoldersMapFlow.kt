/*
 * Wraps an untyped flow so collecting it yields folder lists, parsing each upstream value through
 * a FoldersMapCollector.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.domain.model.ChatFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class FoldersMapFlow(
    private val upstream: Flow<Any?>
) : Flow<List<ChatFolder>> {
    public override suspend fun collect(collector: FlowCollector<List<ChatFolder>>): Unit {
        upstream.collect(FoldersMapCollector<Any?>(collector))
    }
}

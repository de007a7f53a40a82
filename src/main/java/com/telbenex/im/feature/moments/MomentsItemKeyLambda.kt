/*
 * Turns an (index, moment) key function into an index-only key lambda by looking up items.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.Moment

class MomentsItemKeyLambda(
    private val key: (Int, Moment) -> Any,
    private val items: List<Moment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}

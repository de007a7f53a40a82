/*
 * Gives every moment a null content type; items[index] is still read, so bad indexes throw.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.Moment

class MomentsItemTypeLambda(
    private val items: List<Moment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}

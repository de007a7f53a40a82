/*
 * Grid column count for a moment's images: 1 gives 1 column, 2 or 4 give 2, and any other count
 * gives 3.
 */
package com.telbenex.im.feature.moments

fun momentImageColumns(count: Int): Int =
    when (count) {
        1 -> 1
        2, 4 -> 2
        else -> 3
    }

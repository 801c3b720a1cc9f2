/*
 * Sorts by ascending createdAt; every compared element must be a non-null ChatMessage, or the cast
 * throws.
 */
package br.com.renlelor.chat

import kotlin.comparisons.compareValues

class ForwardToOneCreatedAtComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as ChatMessage).createdAt, (b as ChatMessage).createdAt)
}

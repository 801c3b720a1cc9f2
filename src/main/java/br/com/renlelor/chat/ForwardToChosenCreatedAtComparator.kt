/*
 * Orders messages by ascending createdAt; each element must be a non-null ChatMessage, or the cast
 * throws.
 */
package br.com.renlelor.chat

import kotlin.comparisons.compareValues

class ForwardToChosenCreatedAtComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as ChatMessage).createdAt, (b as ChatMessage).createdAt)
}

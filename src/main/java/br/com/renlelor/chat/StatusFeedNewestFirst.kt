/*
 * Sorts status updates newest first by swapping the operands of compareValues on createdAt.
 */
package br.com.renlelor.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

class StatusFeedNewestFirst : Comparator<StatusUpdateItem> {
	    override fun compare(a: StatusUpdateItem, b: StatusUpdateItem): Int =
            compareValues(b.createdAt, a.createdAt)   // mais recente antes
	
	
}

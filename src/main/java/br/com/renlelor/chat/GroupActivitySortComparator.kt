/*
 * Sorts groups by latest activity, newest first, where activity is the later of last-message time
 * (0 if none) and creation time.
 */
package br.com.renlelor.chat

import java.util.Comparator

class GroupActivitySortComparator : Comparator<GroupProfile> {
    override fun compare(o1: GroupProfile, o2: GroupProfile): Int {
        val lastActivity2 = Math.max(o2.lastMessage?.createdAt ?: 0L, o2.createdAt)
        return compareValues(lastActivity2, Math.max(o1.lastMessage?.createdAt ?: 0L, o1.createdAt))
    }
}

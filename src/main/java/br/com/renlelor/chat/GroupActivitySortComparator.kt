package br.com.renlelor.chat

import java.util.Comparator

/**
 * Newest activity first, where activity is max(last message time, creation time); a group created
 * at 500 with its last message at 300 sorts as 500.
 */
class GroupActivitySortComparator : Comparator<GroupProfile> {
    override fun compare(o1: GroupProfile, o2: GroupProfile): Int {
        val groupProfile = o2
        val lastActivityA = Math.max(groupProfile.lastMessage?.createdAt ?: 0L, groupProfile.createdAt)
        val groupProfile2 = o1
        return compareValues(lastActivityA, Math.max(groupProfile2.lastMessage?.createdAt ?: 0L, groupProfile2.createdAt))
    }
}

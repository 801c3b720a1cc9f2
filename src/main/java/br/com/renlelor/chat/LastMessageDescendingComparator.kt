/*
 * Sorts profiles newest last message first; a profile with no last message counts as time 0.
 */
package br.com.renlelor.chat

import java.util.Comparator

class LastMessageDescendingComparator : Comparator<UserProfile> {
    override fun compare(o1: UserProfile, o2: UserProfile): Int {
        return compareValues(o2.lastMessage?.createdAt ?: 0L, o1.lastMessage?.createdAt ?: 0L)
    }
}

/*
 * Wraps another comparator; only when it returns 0 are the two profiles ordered by their online
 * value, higher first.
 */
package br.com.renlelor.chat

import java.util.Comparator

class OnlineDescendingTieBreaker(private val previous: Comparator<UserProfile>) : Comparator<UserProfile> {
    override fun compare(o1: UserProfile, o2: UserProfile): Int {
        val result = previous.compare(o1, o2)
        return if (result == 0) compareValues(o2.online, o1.online) else result
    }
}

/*
 * Predicate matching any group whose id equals the given group's id.
 */
package br.com.renlelor.chat

class GroupIdMatcher(private val parsed: GroupProfile) : (GroupProfile) -> Boolean {
    override fun invoke(group: GroupProfile): Boolean {
        return group.id == parsed.id
    }
}

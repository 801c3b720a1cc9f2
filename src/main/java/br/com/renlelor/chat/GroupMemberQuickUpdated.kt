/*
 * Wraps an optional update callback. When that callback is null, invoking this does nothing.
 */
package br.com.renlelor.chat

internal class GroupMemberQuickUpdated(
    private val onUpdated: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        onUpdated?.invoke()
    }
}

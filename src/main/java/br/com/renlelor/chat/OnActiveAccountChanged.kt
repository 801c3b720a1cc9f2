/*
 * Callback that forwards an active account change to MainActivity.onActiveAccountChanged.
 */
package br.com.renlelor.chat

internal class OnActiveAccountChanged(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.onActiveAccountChanged()
    }
}

/*
 * Wraps an error callback so that GoogleAuthHelper.markCompleted and prefetchNonce for cleanUrl
 * run before onError receives the message.
 */
package br.com.renlelor.chat

class WrappedOnErrorCallback(
    private val cleanUrl: String,
    private val onError: (String) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(err: String) {
        GoogleAuthHelper.markCompleted()
        GoogleAuthHelper.prefetchNonce(cleanUrl)
        onError(err)
    }
}

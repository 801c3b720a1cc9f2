/*
 * Wraps a token callback so that GoogleAuthHelper.markCompleted and prefetchNonce for cleanUrl run
 * before onToken receives the token.
 */
package br.com.renlelor.chat

class WrappedOnTokenCallback(
    private val cleanUrl: String,
    private val onToken: (String) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(token: String) {
        GoogleAuthHelper.markCompleted()
        GoogleAuthHelper.prefetchNonce(cleanUrl)
        onToken(token)
    }
}

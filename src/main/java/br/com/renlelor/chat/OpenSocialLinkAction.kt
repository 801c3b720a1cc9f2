/*
 * When invoked, opens the social link identified by key and value in a browser through
 * ProfileAndContactsHelper, using the captured activity.
 */
package br.com.renlelor.chat

internal class OpenSocialLinkAction(
    private val activity: android.app.Activity,
    private val key: kotlin.String,
    private val value: kotlin.String,
) : kotlin.Function0<kotlin.Unit> {

    override operator fun invoke() {
        br.com.renlelor.chat.ProfileAndContactsHelper.openSocialLinkInBrowser(activity, key, value)
    }
}

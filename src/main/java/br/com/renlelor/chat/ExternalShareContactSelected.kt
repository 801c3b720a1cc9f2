/*
 * Callback run with the contact picked for an outside share. It holds the session id, token and
 * generation, the shared text and the copied file path, mime and name lists. It passes all of
 * them, plus the picked contact, to MainActivity.launchChatWithSharedPayload.
 */
package br.com.renlelor.chat

import java.util.ArrayList

internal class ExternalShareContactSelected(
    private val myId: String,
    private val activity: MainActivity,
    private val myTok: String,
    private val myGen: Long,
    private val sharedText: String?,
    private val copiedPaths: ArrayList<String>,
    private val copiedMimes: ArrayList<String>,
    private val copiedNames: ArrayList<String>,
) : (UserProfile) -> Unit {
    override fun invoke(selectedContact: UserProfile) {
        MainActivity.launchChatWithSharedPayload(
            myId, activity, myTok, myGen,
            sharedText, copiedPaths, copiedMimes, copiedNames, selectedContact
        )
    }
}

/*
 * Writes a scanned code into the code field, replacing any text it held.
 */
package br.com.renlelor.chat

import android.widget.EditText

class AddContactScanResultHandler(
    private val etCode: EditText
) : (String) -> Unit {
    override fun invoke(scannedCode: String) {
        etCode.setText(scannedCode)
    }
}

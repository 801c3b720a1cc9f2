/*
 * Handles a scanned QR string by writing it into the code field and immediately submitting it as
 * an approval code, along with the pairing dialog reference and onPaired.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import kotlin.jvm.internal.Ref

/** Ao escanear um QR, preenche o campo e já aprova o pareamento. */
class QrScanResultHandler(
    private val etQrCode: EditText,
    private val activity: Activity,
    private val serverUrl: String,
    private val pairDlg: Ref.ObjectRef<AlertDialog?>,
    private val onPaired: () -> Unit
) : (String) -> Unit {

    override fun invoke(scannedText: String) {
        etQrCode.setText(scannedText)
        ProfileAndContactsHelper.submitApproveCode(activity, serverUrl, pairDlg, onPaired, scannedText)
    }
}

/*
 * Click listener that passes the shared, nullable selectedRef holder and three label views to
 * onSelectionLabelsClick. The helper reads the selection at click time, not a captured copy.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SelectionLabelsClickListener(
    private val activity: Activity,
    private val selectedRef: Ref.ObjectRef<String?>,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val statusView: TextView,
    private val onDone: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onSelectionLabelsClick(activity, selectedRef, titleView, subtitleView, statusView, onDone, v)
    }
}

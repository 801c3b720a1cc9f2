package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes the captured state to MainActivity.lambda41, with the clicked view
 * last. The view is nullable because OnClickListener declares it that way.
 */
class MainActivityLambda41(
    val selectedSet: java.util.LinkedHashSet<*>,
    val text: String,
    val selectedRef: Ref.ObjectRef<*>,
    val textView: android.widget.TextView,
    val button: android.widget.Button,
    val layout: android.widget.LinearLayout,
    val scrollView: android.widget.HorizontalScrollView,
    val activity: br.com.renlelor.chat.MainActivity,
    val map: java.util.LinkedHashMap<*, *>,
    val items: List<*>,
    val scale: Float,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.lambda41(selectedSet, text, selectedRef, textView, button, layout, scrollView, activity, map, items, scale, view)
}

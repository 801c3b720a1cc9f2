package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

// Atualiza o estado de ocupado da foto e redesenha o editor.

internal class BusyChangedCallback(
    private val photoBusy: Ref.BooleanRef,
    private val refreshEditorState: Ref.ObjectRef<() -> Unit>
) : (Boolean) -> Unit {
    override fun invoke(busy: Boolean) {
        photoBusy.element = busy
        // The flag is stored first so the redraw reads the new busy state.
        refreshEditorState.element()
    }
}

package br.com.renlelor.chat

// Estado inicial do refreshEditorState: não faz nada.

internal object NoOpRefreshEditorState : () -> Unit {
    /**
     * This lets the shared ref be invoked before the real redraw has been assigned.
     */
    override fun invoke() {}
}

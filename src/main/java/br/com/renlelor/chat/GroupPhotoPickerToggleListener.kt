package br.com.renlelor.chat

/** Callback do seletor de foto do grupo; não executa nenhuma ação. */
object GroupPhotoPickerToggleListener : (Boolean) -> Unit {
    /**
     * The checked value is ignored, so invoking this has no effect.
     */
    override fun invoke(checked: Boolean) {
    }
}

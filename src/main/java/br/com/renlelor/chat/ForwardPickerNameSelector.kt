package br.com.renlelor.chat

/** Nome do contato para o texto da barra de confirmação do picker de encaminhamento. */
object ForwardPickerNameSelector : (UserProfile) -> CharSequence {
    /**
     * Maps each chosen contact to its name for the confirmation bar text.
     */
    override fun invoke(u: UserProfile): CharSequence = u.name
}

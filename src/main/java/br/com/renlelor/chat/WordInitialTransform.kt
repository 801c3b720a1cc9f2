package br.com.renlelor.chat

/** Primeira letra de uma palavra, em maiúscula, para compor as iniciais. */
internal object WordInitialTransform : (String) -> CharSequence {
    /**
     * An empty word yields an empty string, and "maria" gives "M".
     */
    override fun invoke(it: String): CharSequence = it.take(1).uppercase()
}

/*
 * Maps a permission scope key to a symbol-prefixed Portuguese display label. Any key not listed
 * falls through to else and is returned as-is.
 */
package br.com.renlelor.chat

object ScopeSummaryLabel : (String) -> CharSequence {
	    override fun invoke(scope: String): CharSequence = when (scope) {
            "storage"   -> "\uD83D\uDCBE Dados salvos"
            "camera"    -> "\uD83D\uDCF8 Câmera"
            "actions"   -> "\u26A1 Comandos"
            "profile"   -> "\uD83D\uDC64 Seu nome"
            "message"   -> "\uD83D\uDCAC Mensagens"
            "chat_read" -> "\uD83D\uDC40 Ler conversa"
            else -> scope
        }
	
	
}

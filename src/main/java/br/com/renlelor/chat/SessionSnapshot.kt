/*
 * Holds the four session fields SessionHealth compares; toString hides them all.
 */
package br.com.renlelor.chat

data class SessionSnapshot(
  val userId: String,
  val token: String,
  val generation: Long,
  val serverUrl: String,
) {
  override fun toString(): String = "SessionSnapshot(redacted)"
}

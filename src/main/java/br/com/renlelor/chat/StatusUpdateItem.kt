package br.com.renlelor.chat

/**
 * Item de story.
 */
data class StatusUpdateItem(
  val id: String,
  val userId: String,
  val userName: String,
  val userColor: String,
  val content: String,
  val bgColor: String,
  val createdAt: Long,
  val viewCount: Int,
  val seen: Boolean,
)

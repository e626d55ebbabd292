/*
 * Chat rows: server fields such as sender, message, poll and question sit beside screen fields
 * such as chatMessageType, totalReactions and isWatchedReaction. Every field has a default:
 * createdAt is 0, the boolean is false and the rest are null. So a partly filled row can be built
 * from named arguments alone.
 */
package im.arena.realtimedata.model

/** A row of the chat: a message as the server keeps it, and what the screen adds to it. */
data class ChatMessage(
    val key: String? = null,
    val id: Long? = null,
    val createdAt: Long = 0L,
    val type: String? = null,
    val sender: Sender? = null,
    val message: Message? = null,
    val replyMessage: ChatMessage? = null,
    val card: Map<String, String>? = null,
    val reactions: Map<String, Any>? = null,
    val poll: ChatMessagePoll? = null,
    val question: Question? = null,
    val chatMessageType: ChatMessageType? = null,
    val totalReactions: Int? = null,
    val isWatchedReaction: Boolean = false
)

/**
 * As ChatRepository builds it, an anonymous sender sets anonymousId, and a signed-in one sets uid
 * and name.
 */
data class Sender(
    val uid: String? = null,
    val anonymousId: String? = null,
    val name: String? = null,
    val image: String? = null
)

data class Message(val text: String? = null, val mediaUrl: String? = null, val isGif: Boolean = false)

data class Question(
    val text: String? = null,
    val sender: Sender? = null,
    val answer: Answer? = null
)

data class Answer(val text: String? = null, val sender: Sender? = null, val createdAt: Long? = null)

data class ChatMessagePoll(
    val _id: String? = null,
    val options: List<PollOption>? = null,
    val total: Int? = null,
    val indexVoted: Int? = null
)

data class PollOption(val name: String? = null, val total: Int? = null)

/**
 * ChatAdapter shows only QUESTION_ANSWER rows.
 */
enum class ChatMessageType { DATE, SENDER, RECEIVED, SENDER_REPLY, RECEIVED_REPLY, POLL, QUESTION_ANSWER }

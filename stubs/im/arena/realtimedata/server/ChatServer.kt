package im.arena.realtimedata.server

import im.arena.realtimedata.model.Answer
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.ChatInfo
import im.arena.realtimedata.model.ChatMessage
import im.arena.realtimedata.model.ChatMessagePoll
import im.arena.realtimedata.model.ExternalUser
import im.arena.realtimedata.model.LoggedUser
import im.arena.realtimedata.model.MainChannel
import im.arena.realtimedata.model.Message
import im.arena.realtimedata.model.PollOption
import im.arena.realtimedata.model.Publisher
import im.arena.realtimedata.model.Question
import im.arena.realtimedata.model.Reactions
import im.arena.realtimedata.model.Sender
import im.arena.realtimedata.model.Settings
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.UUID

// Stand-in for the chat server, which can't be had here: one in-process server that keeps chats,
// users, messages, polls, hearts and presence in memory, seeded with two chats, and tells its
// listeners which kind of data changed. Sign-in (addUser) is a plain stand-in.
class ChatServer private constructor() {

    enum class Topic { MESSAGES, POLLS, HEARTS, PRESENCE }

    /** A poll as stored: its options' names (an option's id is its index) and each user's vote. */
    data class PollRecord(
        val _id: String,
        val channelId: String,
        val options: List<String>,
        val votes: Map<String, Int> = emptyMap()
    )

    private class Presence(
        val channelId: String?,
        val userId: String,
        val anonymous: Boolean,
        val name: String?,
        val image: String?,
        var connected: Boolean = false
    )

    private val changes = PublishSubject.create<Topic>().toSerialized()
    private val chats = mutableMapOf<String, Cached>()
    private val messages = mutableMapOf<String, MutableList<ChatMessage>>()
    private val polls = mutableListOf<PollRecord>()
    private val hearts = mutableListOf<Reactions>()
    private val userIds = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Presence>()
    private val connected = mutableSetOf<String>()
    private var sequence = 0

    init {
        seed(channel = "live", useNewReactionAPI = true)
        seed(channel = "classic", useNewReactionAPI = false)
    }

    fun changes(): Observable<Topic> = changes

    @Synchronized
    fun chat(writeKey: String, channel: String): Cached? = chats["$writeKey/$channel"]

    @Synchronized
    fun messages(channelId: String): List<ChatMessage> = messages[channelId].orEmpty().toList()

    fun publish(
        channelId: String,
        siteId: String,
        apiKey: String,
        sender: Sender,
        message: Message,
        replyId: String?
    ): ChatMessage = change(Topic.MESSAGES) {
        requireSite(siteId, apiKey)
        val channel = requireNotNull(messages[channelId]) { "Unknown channel: $channelId" }
        val replied = replyId?.let { id ->
            requireNotNull(channel.firstOrNull { it.key == id }) { "Unknown message: $id" }
        }
        store(channelId, ChatMessage(createdAt = System.currentTimeMillis(), sender = sender, message = message, replyMessage = replied))
    }

    /** Sign-in stand-in: a user with a name gets an id, kept for its external id; each gets a token. */
    @Synchronized
    fun addUser(writeKey: String, user: ExternalUser): LoggedUser {
        require(chats.keys.any { it.startsWith("$writeKey/") }) { "Unknown write key" }
        val id = user.name?.let { userIds.getOrPut(user.id) { "user-${++sequence}" } }
        return LoggedUser(id, user.name, user.image, UUID.randomUUID().toString())
    }

    @Synchronized
    fun polls(channelId: String?): List<PollRecord> = polls.filter { it.channelId == channelId }

    /** Records a user's vote: true when recorded, false when the user had voted already. */
    fun vote(siteId: String, apiKey: String, pollId: String?, index: Int, userId: String): Boolean =
        change(Topic.POLLS) {
            requireSite(siteId, apiKey)
            val at = polls.indexOfFirst { it._id == pollId }
            require(at >= 0) { "Unknown poll: $pollId" }
            val poll = polls[at]
            require(index in poll.options.indices) { "Unknown option: $index" }
            (userId !in poll.votes).also { if (it) polls[at] = poll.copy(votes = poll.votes + (userId to index)) }
        }

    /** Each user's heart on each item. */
    @Synchronized
    fun hearts(): List<Reactions> = hearts.toList()

    fun addHeart(heart: Reactions): Reactions = change(Topic.HEARTS) {
        hearts.firstOrNull { it.itemId == heart.itemId && it.userId == heart.userId }
            ?: heart.also { hearts += it }
    }

    /** Removes a user's heart: true when there was one. */
    fun removeHeart(siteId: String?, apiKey: String?, itemId: String?, userId: String): Boolean =
        change(Topic.HEARTS) {
            requireSite(siteId, apiKey)
            hearts.removeAll { it.itemId == itemId && it.userId == userId }
        }

    fun connect(session: String) = change(Topic.PRESENCE) { connected += session }

    fun disconnect(session: String) = change(Topic.PRESENCE) { connected -= session }

    fun join(
        session: String,
        channelId: String?,
        userId: String,
        anonymous: Boolean,
        name: String?,
        image: String?
    ) = change(Topic.PRESENCE) {
        sessions[session] = Presence(channelId, userId, anonymous, name, image)
    }

    /** The joined session's presence in a channel under a new user. */
    fun update(session: String, channelId: String?, userId: String, anonymous: Boolean, name: String?, image: String?) =
        change(Topic.PRESENCE) {
            checkNotNull(sessions[session]) { "Not joined" }
            sessions[session] = Presence(channelId, userId, anonymous, name, image)
        }

    @Synchronized
    fun sessionUser(session: String): String? = sessions[session]?.userId

    /** How many users are connected to the chat that the session joined. */
    @Synchronized
    fun online(session: String): Int {
        val channelId = sessions[session]?.channelId ?: return 0
        return sessions.filter { (id, it) -> it.channelId == channelId && id in connected }
            .values.distinctBy { it.userId }.size
    }

    private fun <T> change(topic: Topic, block: () -> T): T =
        synchronized(this, block).also { changes.onNext(topic) }

    private fun requireSite(siteId: String?, apiKey: String?) {
        if (chats.values.none { it.chatInfo?.siteId == siteId && it.settings?.graphqlPubApiKey == apiKey }) {
            throw SecurityException("Invalid site or API key")
        }
    }

    private fun store(channelId: String, message: ChatMessage): ChatMessage =
        message.copy(key = "message-${++sequence}").also { messages.getOrPut(channelId) { mutableListOf() } += it }

    private fun seed(channel: String, useNewReactionAPI: Boolean) {
        val channelId = "channel-$channel"
        chats["$WRITE_KEY/$channel"] = Cached(
            ChatInfo("chat-$channel", SITE_ID, "1", useNewReactionAPI, MainChannel(channelId, "qna-$channel", true)),
            Settings(API_KEY),
            Publisher("publisher-demo")
        )
        val ana = Sender(uid = "user-ana", name = "Ana")
        val bruno = Sender(uid = "user-bruno", name = "Bruno")
        val start = System.currentTimeMillis() - 2 * DAY
        val welcome = store(channelId, ChatMessage(createdAt = start, sender = ana, message = Message("Welcome to the $channel chat!")))
        store(channelId, ChatMessage(createdAt = start + MINUTE, sender = bruno, message = Message("Glad to be here."), replyMessage = welcome))
        store(channelId, ChatMessage(createdAt = start + 2 * MINUTE, sender = ana, message = Message("Match preview"), card = mapOf("title" to "Preview")))
        store(channelId, ChatMessage(createdAt = start + DAY, type = "QNA_QUESTION_ANSWER", question = Question(
            "Who scores first?", bruno, Answer("The home side, we think.", Sender(name = "Host"), start + DAY + MINUTE)
        )))
        val poll = PollRecord("poll-$channel", channelId, listOf("Home", "Away")).also { polls += it }
        store(channelId, ChatMessage(createdAt = start + DAY + 2 * MINUTE, type = "POLL_PUBLISHED", poll = ChatMessagePoll(
            poll._id, poll.options.map { PollOption(it) }
        )))
        store(channelId, ChatMessage(createdAt = start + DAY + 3 * MINUTE, sender = bruno, message = Message("Kick-off soon"), reactions = mapOf("love" to 3)))
    }

    companion object {
        const val WRITE_KEY = "demo-write-key"
        const val SITE_ID = "site-demo"
        const val API_KEY = "pub-key-demo"
        private const val MINUTE = 60_000L
        private const val DAY = 24 * 60 * MINUTE

        val instance by lazy { ChatServer() }
    }
}

/*
 * Message operations over ChatServer. Reads sort the channel's messages by createdAt. Sending
 * builds a Sender and a Message and publishes them. listenRecentMessages rereads the server on
 * each MESSAGES signal from the listen function that RealTimeData hands in, which also emits once
 * at subscription. No stream here sets a scheduler, so the server work runs on whichever thread
 * subscribes.
 */
package im.arena.realtimedata

import im.arena.realtimedata.model.ChatMessage
import im.arena.realtimedata.model.ExternalUser
import im.arena.realtimedata.model.LoggedUser
import im.arena.realtimedata.model.Message
import im.arena.realtimedata.model.Sender
import im.arena.realtimedata.server.ChatServer
import im.arena.realtimedata.server.ChatServer.Topic
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable

/**
 * The value of a listen signal is never used; each signal only triggers a fresh read.
 */
class ChatRepository internal constructor(
    private val server: ChatServer,
    private val listen: (Topic) -> Observable<Unit>
) {

    /** The last [limit] messages of the channel, oldest first, again on each change. */
    fun listenRecentMessages(chatRoomId: String, channelId: String, limit: Int): Flowable<List<ChatMessage>> =
        listen(Topic.MESSAGES)
            .toFlowable(BackpressureStrategy.LATEST)
            .map { byTime(channelId).takeLast(limit) }

    /** The [limit] messages of the channel before [message], oldest first. */
    fun loadPreviousMessages(
        chatRoomId: String,
        channelId: String,
        message: ChatMessage,
        limit: Int
    ): Flowable<List<ChatMessage>> = Flowable.fromCallable {
        val messages = byTime(channelId)
        // Takes the messages before the given one, then the last limit of them. With keys a, b, c,
        // d, message c and limit 2, the result is [a, b]. An unknown key gives index -1, coerced
        // to 0, so the result is empty.
        messages.take(messages.indexOfFirst { it.key == message.key }.coerceAtLeast(0)).takeLast(limit)
    }

    fun sendMessage(
        openChannelId: String,
        siteId: String,
        apiKey: String,
        text: String,
        image: String?,
        videoUrl: String?,
        fullName: String?,
        userId: String,
        token: String?,
        isGif: Boolean
    ): Observable<ChatMessage> =
        replyMessage(openChannelId, siteId, apiKey, text, image, videoUrl, fullName, userId, null, token, isGif)

    /** A reply to the message replyId; without one, a plain message. */
    fun replyMessage(
        openChannelId: String,
        siteId: String,
        apiKey: String,
        text: String,
        image: String?,
        videoUrl: String?,
        fullName: String?,
        userId: String,
        replyId: String?,
        token: String?,
        isGif: Boolean
    ): Observable<ChatMessage> = Observable.fromCallable {
        // A user without a name is anonymous: its id is this install's id.
        val sender = if (fullName.isNullOrEmpty()) Sender(anonymousId = userId, image = image)
        else Sender(uid = userId, name = fullName, image = image)
        // fromCallable runs this on each subscription, so subscribing twice publishes twice.
        server.publish(openChannelId, siteId, apiKey, sender, Message(text, videoUrl, isGif), replyId)
    }

    /** Adds the user to the chat of writeKey: signed in when it has a name, else anonymous. */
    fun addUser(writeKey: String, user: ExternalUser): Observable<LoggedUser> =
        Observable.fromCallable { server.addUser(writeKey, user) }

    /**
     * Every call sorts a fresh read. sortedBy is stable, so messages with equal createdAt keep the
     * server's order.
     */
    private fun byTime(channelId: String) = server.messages(channelId).sortedBy { it.createdAt }
}

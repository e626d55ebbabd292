/*
 * Saves, removes and reads hearts through ChatServer. Both save methods end in the same addHeart
 * call with reaction love and itemType chat_message. Reads group the server's hearts by itemId
 * into one Reactions per item, whose love holds the count as text. listenHeartBySocket rereads on
 * each HEARTS signal, findMyHeartBySocket keeps the session user's hearts, and
 * findAllHeartByFirebase marks the caller's own heart per item.
 */
package im.arena.realtimedata

import im.arena.realtimedata.model.Reactions
import im.arena.realtimedata.server.ChatServer
import im.arena.realtimedata.server.ChatServer.Topic
import io.reactivex.rxjava3.core.Observable

/** Hearts on chat items, on both APIs: the socket one and the older one. */
class HeartRepository internal constructor(
    private val server: ChatServer,
    private val session: String,
    private val listen: (Topic) -> Observable<Unit>
) {

    fun saveHeartBySocket(
        openChannelId: String?,
        chatRoomId: String?,
        chatRoomVersion: String?,
        publisherId: String?,
        itemId: String?,
        userId: String
    ): Observable<Reactions> = Observable.fromCallable {
        // Runs on subscription; whatever addHeart returns is emitted.
        server.addHeart(
            Reactions(
                itemId = itemId,
                itemType = "chat_message",
                reaction = LOVE,
                userId = userId,
                openChannelId = openChannelId,
                publisherId = publisherId,
                chatRoomVersion = chatRoomVersion,
                chatRoomId = chatRoomId
            )
        )
    }

    fun saveHeartByFirebase(
        openChannelId: String?,
        chatRoomId: String?,
        chatRoomVersion: String?,
        publisherId: String?,
        itemId: String?,
        userId: String,
        token: String?
    ): Observable<Reactions> = saveHeartBySocket(openChannelId, chatRoomId, chatRoomVersion, publisherId, itemId, userId)

    /** Emits true when the user's heart was there and is removed. */
    fun deleteHeartByGraphQl(
        itemId: String?,
        userId: String,
        token: String?,
        siteId: String?,
        apiKey: String?
    ): Observable<Boolean> = Observable.fromCallable { server.removeHeart(siteId, apiKey, itemId, userId) }

    /** Each item's heart count, again on each change. */
    fun listenHeartBySocket(): Observable<List<Reactions>> =
        listen(Topic.HEARTS).map {
            // Copies the item's first heart, puts the count in love and clears reaction and
            // userId. Three hearts on item x give one Reactions with itemId x, love "3" and no
            // user.
            server.hearts().groupBy { it.itemId }.map { (itemId, hearts) ->
                hearts.first().copy(itemId = itemId, love = hearts.size.toString(), reaction = null, userId = null)
            }
        }

    /** The hearts of the user who joined on this connection. */
    fun findMyHeartBySocket(): Observable<List<Reactions>> = Observable.fromCallable {
        // The user is whoever joined on this session through UserRepository. No channel filter is
        // applied here.
        val userId = server.sessionUser(session)
        server.hearts().filter { it.userId == userId }
    }

    /** Each item's heart count in the channel, with userId's own heart marked. */
    fun findAllHeartByFirebase(openChannelId: String?, userId: String): Observable<List<Reactions>> =
        Observable.fromCallable {
            // Counts are per channel. For items hearted by u1 and u2, a call with u1 gives love
            // "2", reaction love and userId u1. An item that only u2 hearted gives love "1" with
            // null reaction and userId.
            server.hearts().filter { it.openChannelId == openChannelId }.groupBy { it.itemId }.map { (itemId, hearts) ->
                val mine = hearts.firstOrNull { it.userId == userId }
                Reactions(itemId = itemId, love = hearts.size.toString(), reaction = mine?.reaction, userId = mine?.userId)
            }
        }

    private companion object {
        /**
         * The reaction every saved heart carries.
         */
        const val LOVE = "love"
    }
}

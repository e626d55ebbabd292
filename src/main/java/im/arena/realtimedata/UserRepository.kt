/*
 * Joins, updates and counts presence through ChatServer, keyed by the session id that RealTimeData
 * hands in. join and update make their server call on each subscription. online counts once at
 * subscription and again on each PRESENCE signal.
 */
package im.arena.realtimedata

import im.arena.realtimedata.model.PresenceInfo
import im.arena.realtimedata.server.ChatServer
import im.arena.realtimedata.server.ChatServer.Topic
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/** The presence of this connection's user in a chat. */
class UserRepository internal constructor(
    private val server: ChatServer,
    private val session: String,
    private val listen: (Topic) -> Observable<Unit>
) {

    fun join(
        openChannelId: String?,
        siteId: String?,
        userId: String,
        anonymous: Boolean,
        fullName: String?,
        image: String?
    ): Completable = Completable.fromAction {
        // HeartRepository's findMyHeartBySocket later asks the server for the user joined under
        // this same session.
        server.join(session, openChannelId, userId, anonymous, fullName, image)
    }

    /** Puts the joined presence in the channel under another user. */
    fun update(openChannelId: String?, userId: String, anonymous: Boolean, fullName: String?, image: String?): Completable =
        Completable.fromAction { server.update(session, openChannelId, userId, anonymous, fullName, image) }

    /** Who is in the joined chat, again on each change. */
    fun online(): Observable<PresenceInfo> = listen(Topic.PRESENCE).map { PresenceInfo(server.online(session)) }
}

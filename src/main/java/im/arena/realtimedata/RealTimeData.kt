/*
 * Owns the process's one ChatServer client. Every repository shares the server, one random session
 * id and the listen function. connect forwards the server's change topics into a subject and opens
 * the session. listen turns that subject into one stream per topic, emitting at once and on each
 * later change. While disconnected, listeners still get their first emission but no updates.
 */
package im.arena.realtimedata

import im.arena.realtimedata.server.ChatServer
import im.arena.realtimedata.server.ChatServer.Topic
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.UUID

/**
 * The client of the chat server: its repositories, and the realtime connection that turns the
 * server's changes into live streams while it is connected.
 */
class RealTimeData private constructor(private val server: ChatServer) {
    private val session = UUID.randomUUID().toString()
    /**
     * Serialized so topics pushed from several threads never overlap in onNext.
     */
    private val changes = PublishSubject.create<Topic>().toSerialized()
    private var connection: Disposable? = null

    val cachedRepository = CachedRepository(server)
    val chatRepository = ChatRepository(server, ::listen)
    val pollRepository = PollRepository(server, ::listen)
    val userRepository = UserRepository(server, session, ::listen)
    val heartRepository = HeartRepository(server, session, ::listen)

    @Synchronized
    fun connect() {
        // A second connect while connected does nothing. disconnect always calls
        // server.disconnect, even when not connected.
        if (connection == null) {
            connection = server.changes().subscribe(changes::onNext)
            server.connect(session)
        }
    }

    @Synchronized
    fun disconnect() {
        connection?.dispose()
        connection = null
        server.disconnect(session)
    }

    /** Emits now, then on each change of the topic that arrives while connected. */
    private fun listen(topic: Topic): Observable<Unit> =
        changes.filter { it == topic }.map { }.startWithItem(Unit)

    companion object {
        private val instance by lazy { RealTimeData(ChatServer.instance) }

        fun instance(): RealTimeData = instance
    }
}

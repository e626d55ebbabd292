/*
 * Reads a chat's configuration from ChatServer on an io thread and delivers it on the main thread.
 * When the server knows no chat for the writeKey and channel pair, the stream ends with
 * NoSuchElementException instead of an item.
 */
package im.arena.realtimedata

import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.server.ChatServer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

class CachedRepository internal constructor(private val server: ChatServer) {

    /** The configuration of the chat of writeKey and channel, delivered on the main thread. */
    fun chat(writeKey: String, channel: String): Observable<Cached> =
        Observable.fromCallable {
            server.chat(writeKey, channel) ?: throw NoSuchElementException("Unknown chat: $writeKey/$channel")
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

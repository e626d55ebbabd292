/*
 * A chat's configuration as serializable data classes whose fields all default to null, so any
 * part the server omits stays null.
 */
package im.arena.realtimedata.model

import java.io.Serializable

/** A chat's configuration: what the chat is, its settings and its publisher. */
data class Cached(
    val chatInfo: ChatInfo? = null,
    val settings: Settings? = null,
    val publisher: Publisher? = null
) : Serializable

data class ChatInfo(
    val _id: String? = null,
    val siteId: String? = null,
    val version: String? = null,
    val useNewReactionAPI: Boolean? = null,
    val mainChannel: MainChannel? = null
) : Serializable {
    /**
     * Computed on each read and not a constructor property, so equals, hashCode and copy ignore
     * it.
     */
    val mainChannelId: String? get() = mainChannel?._id
}

data class MainChannel(
    val _id: String? = null,
    val qnaId: String? = null,
    val qnaIsEnabled: Boolean? = null
) : Serializable

data class Settings(val graphqlPubApiKey: String? = null) : Serializable

data class Publisher(val _id: String? = null) : Serializable

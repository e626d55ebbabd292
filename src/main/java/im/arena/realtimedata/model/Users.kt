package im.arena.realtimedata.model

/** A user as the host app or this install knows it, before the chat adds it. */
data class ExternalUser(val id: String, val name: String? = null, val image: String? = null)

/** A user the chat added; an anonymous one has no _id. */
data class LoggedUser(
    val _id: String? = null,
    val name: String? = null,
    val image: String? = null,
    val token: String? = null
)

/** Who is in the joined chat now. */
data class PresenceInfo(val online: Int = 0)

package im.arena.realtimedata.model

/** A poll's totals, options keyed by id, and indexVote: the option this user voted for. */
data class Poll(
    val _id: String? = null,
    val options: Map<String, PollOption>? = null,
    val total: Int? = null,
    val indexVote: Int? = null
)

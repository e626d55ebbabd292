package im.arena.realtimedata.model

/**
 * Hearts on one item: love is the item's count; reaction and userId are set when it holds this
 * user's own heart.
 */
data class Reactions(
    val itemId: String? = null,
    val itemType: String? = null,
    val love: String? = null,
    val reaction: String? = null,
    val userId: String? = null,
    val isDashboardUser: Boolean? = null,
    val eventId: String? = null,
    val widgetId: String? = null,
    val widgetType: String? = null,
    val openChannelId: String? = null,
    val publisherId: String? = null,
    val chatRoomVersion: String? = null,
    val chatRoomId: String? = null
)

/*
 * Lists the tracked chat actions, each with its event name as value.
 */
package im.arena.chat.model

/** The names under which chat actions are tracked. */
enum class AnalyticsKey(val value: String) {
    MESSAGE_PUBLISHED("Message Published"),
    POLL_VOTED("Poll Voted"),
    USER_SIGNED_UP("User Signed Up"),
    USER_LOGGED_OUT("User Logged Out"),
    REACTION_CREATED("Reaction Created")
}

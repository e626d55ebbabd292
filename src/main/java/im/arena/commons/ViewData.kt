/*
 * Pairs a Status with an optional result and an optional Throwable, both null by default.
 */
package im.arena.commons

/** A value on its way to a screen, with the state of the work that produces it. */
data class ViewData<T>(val status: Status, val data: T? = null, val error: Throwable? = null) {
    enum class Status { SUCCESS, ERROR, LOADING }
}

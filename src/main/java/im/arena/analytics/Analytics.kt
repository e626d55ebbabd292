/*
 * Passes each event name to an AnalyticsSink together with one random id made per process; the
 * shared instance and its sink are built only on first use.
 */
package im.arena.analytics

import java.util.UUID

/** Tracks named events for this install's id. */
class Analytics private constructor(private val sink: AnalyticsSink) {

    fun track(name: String) = sink.send(userId(), name)

    companion object {
        private val installId = UUID.randomUUID().toString()
        private val instance by lazy { Analytics(AnalyticsSink()) }

        /** One id for this install, kept for the process. */
        fun userId(): String = installId

        fun instance(): Analytics = instance
    }
}

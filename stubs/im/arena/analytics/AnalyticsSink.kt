package im.arena.analytics

// Stand-in for the analytics service that receives tracked events: it keeps them in memory.
class AnalyticsSink {
    private val events = mutableListOf<Pair<String, String>>()

    @Synchronized
    fun send(userId: String, name: String) {
        events += userId to name
    }
}

/*
 * Reads and records poll votes through ChatServer. Each server poll holds its option names and a
 * map from user id to chosen option index. Totals are recounted from that map on every read, and
 * listenPollByFirebase recounts on each POLLS signal. Whether a repeat vote is refused is decided
 * by the server's vote call.
 */
package im.arena.realtimedata

import im.arena.realtimedata.model.Poll
import im.arena.realtimedata.model.PollOption
import im.arena.realtimedata.server.ChatServer
import im.arena.realtimedata.server.ChatServer.Topic
import io.reactivex.rxjava3.core.Observable

class PollRepository internal constructor(
    private val server: ChatServer,
    private val listen: (Topic) -> Observable<Unit>
) {

    /** The channel's polls with their totals; emits once. */
    fun findAllPollByFirebase(channelId: String?): Observable<List<Poll>> =
        Observable.fromCallable { polls(channelId) }

    /** The channel's polls that userId voted on, each with its indexVote; emits once. */
    fun findMyVotesPollByFirebase(channelId: String?, userId: String?): Observable<List<Poll>> =
        Observable.fromCallable {
            // Polls the user never voted on are dropped. Only _id and indexVote are set; options
            // and total stay null.
            server.polls(channelId).mapNotNull { poll ->
                poll.votes[userId]?.let { Poll(poll._id, indexVote = it) }
            }
        }

    /** The channel's polls with their totals, again on each vote. */
    fun listenPollByFirebase(channelId: String?): Observable<List<Poll>> =
        listen(Topic.POLLS).map { polls(channelId) }

    /** Emits true when the vote is recorded, false when the user had voted on this poll already. */
    fun votePoll(
        pollId: String?,
        indexVoted: Int,
        userId: String,
        token: String?,
        apiKey: String,
        siteId: String
    ): Observable<Boolean> = Observable.fromCallable { server.vote(siteId, apiKey, pollId, indexVoted, userId) }

    /**
     * Options are keyed by their index as text. Options [Yes, No] with votes {a: 0, b: 0, c: 1}
     * give {"0": Yes 2, "1": No 1} and total 3. A vote for an index outside the options counts in
     * total but in no option.
     */
    private fun polls(channelId: String?) = server.polls(channelId).map { poll ->
        val votes = poll.votes.values.toList()
        Poll(
            _id = poll._id,
            options = poll.options.withIndex().associate { (index, name) ->
                index.toString() to PollOption(name, votes.count { it == index })
            },
            total = votes.size
        )
    }
}

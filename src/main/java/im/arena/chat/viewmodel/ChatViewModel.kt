/*
 * Drives a chat screen: it loads the chat configuration into a saved `cached` value, streams
 * recent and older messages, and turns each raw message list into display rows. Each list is
 * typed, filtered by feature flags, merged with poll tallies and given a date header before each
 * day's messages. Send, reply, vote, reaction and registration methods call repositories from
 * RealTimeData, rewrite the in-memory chatMessageList and report LOADING, SUCCESS or ERROR through
 * a per-operation LiveData plus an Events value on the shared liveDataEvents. Messaging, voting
 * and joining take their ids and keys from `cached`, so loadCached or alreadyLogged must succeed
 * first, and a successful loadRecentMessages then starts the reaction, presence and poll
 * listeners. The logged-in user, the external user, writeKey and channel live in the companion and
 * are shared by every instance.
 */
package im.arena.chat.viewmodel

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import im.arena.analytics.Analytics
import im.arena.chat.model.AnalyticsKey
import im.arena.chat.model.Events
import im.arena.commons.MutableSingleLiveData
import im.arena.commons.ViewData
import im.arena.commons.formatByPattern
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.ChatInfo
import im.arena.realtimedata.model.ChatMessage
import im.arena.realtimedata.model.ChatMessageType
import im.arena.realtimedata.model.ExternalUser
import im.arena.realtimedata.model.LoggedUser
import im.arena.realtimedata.model.Poll
import im.arena.realtimedata.model.PresenceInfo
import im.arena.realtimedata.model.Publisher
import im.arena.realtimedata.model.Reactions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Paging size, hasNextPage and the chat configuration are stored in savedStateHandle, while
 * message and reaction lists are plain fields that stop() empties.
 */
@Suppress("TooManyFunctions")
class ChatViewModel(
    private val savedStateHandle: SavedStateHandle
) : ViewModel(), LifecycleObserver {

    /**
     * Gets the publisher from every cached response appended to it, and stop() resets it to empty.
     */
    private var publisherList: List<Publisher> = emptyList()
    /**
     * Gets chat info appended the same way; += adds a new entry each time, so loading the same
     * chat twice keeps both.
     */
    private var chatInfoList: List<ChatInfo> = emptyList()
    /**
     * The rows currently shown, DATE headers included. Recent loads replace it, previous-page
     * loads prepend to it, and sends, votes, reactions and poll updates rewrite it.
     * loadPreviousMessages reads its first non-DATE entry as the paging anchor.
     */
    internal var chatMessageList: List<ChatMessage> = emptyList()
    /**
     * Per-item reaction records from the socket listener; loadMyReactionsFromSocket does nothing
     * while this is empty.
     */
    private var channelReactionsList: List<Reactions> = emptyList()

    /**
     * Long-lived listener subscriptions kept outside compositeDisposable, so each can be disposed
     * and replaced on its own before resubscribing; stopStreaming disposes and nulls all four.
     */
    private var listenerReactionsRealtime: Disposable? = null
    private var listenerMessagesRealtime: Disposable? = null
    private var listenerUsersOnlineRealtime: Disposable? = null
    private var listenerPollRealtime: Disposable? = null

    /**
     * Collects the one-shot operations (cache load, sends, votes, registration, reactions) and is
     * cleared in onCleared.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * When true, a successful registration calls changeUser instead of joinUser; changeUser sets
     * it back to false on completion or error.
     */
    internal var changedUser = false

    // region LiveData
    internal val liveDataStreamingMessages = MutableSingleLiveData<ViewData<List<ChatMessage>>>()
    internal val liveDataUsersOnline = MutableSingleLiveData<ViewData<PresenceInfo>>()
    internal val liveDataPollsUpdate = MutableSingleLiveData<ViewData<List<ChatMessage>>>()
    internal val liveDataReactionsMessages = MutableSingleLiveData<ViewData<List<ChatMessage>>>()
    /**
     * Carries the channel's raw reaction records from the socket, not message rows.
     */
    internal val liveDataRealtimeReactionsMessages = MutableSingleLiveData<ViewData<List<Reactions>>>()
    internal val liveDataLoadPreviousStreamingMessages =
        MutableSingleLiveData<ViewData<List<ChatMessage>>>()
    internal val liveDataChangeUser = MutableSingleLiveData<ViewData<Unit>>()
    internal val liveDataJoinUser = MutableSingleLiveData<ViewData<Unit>>()
    internal val liveDataRegisterUser = MutableSingleLiveData<ViewData<Unit>>()
    internal val liveDataRegisterAnonymous = MutableSingleLiveData<ViewData<Unit>>()
    internal val liveDataRegisterSso = MutableSingleLiveData<ViewData<Unit>>()
    internal val liveDataSendReactions = MutableSingleLiveData<ViewData<List<ChatMessage>>>()
    internal val liveDataDeleteReactions = MutableSingleLiveData<ViewData<List<ChatMessage>>>()
    internal val liveDataLogout = MutableSingleLiveData<ViewData<Unit>>()
    internal val liveDataSendMessages = MutableSingleLiveData<ViewData<ChatMessage>>()
    /**
     * On success holds (pollId, indexVoted, value emitted by votePoll) paired with the message
     * list after the local vote is applied.
     */
    internal val liveDataVotePoll =
        MutableSingleLiveData<ViewData<Pair<Triple<String?, Int, Boolean>, List<ChatMessage>>>>()
    internal val liveDataCached = MutableSingleLiveData<ViewData<Cached>>()
    // endregion LiveData

    // region Instance State
    internal var totalPerPage: Int
        set(value) {
            // Backed by savedStateHandle so the page size survives recreation; reads fall back to
            // PER_PAGE (20) when nothing is stored.
            savedStateHandle.set(INSTANCE_STATE_TOTAL_PER_PAGE, value)
        }
        get() = savedStateHandle.get<Int>(INSTANCE_STATE_TOTAL_PER_PAGE) ?: PER_PAGE

    internal var hasNextPage: Boolean
        set(value) {
            // Reads as true until a recent load returns fewer real messages than the page size.
            savedStateHandle.set(INSTANCE_STATE_HAS_NEXT_PAGE, value)
        }
        get() = savedStateHandle.get<Boolean>(INSTANCE_STATE_HAS_NEXT_PAGE) ?: true

    internal var cached: Cached?
        set(value) {
            // Holds chat info, settings and publisher; messaging, voting, reaction and join calls
            // read their ids and API key from it.
            savedStateHandle.set(INSTANCE_STATE_CACHED, value)
        }
        get() = savedStateHandle.get(INSTANCE_STATE_CACHED)
    // endregion Instance State

    internal fun loadCached() {
        // Reuses the saved value only when both chatInfo and settings are present; otherwise the
        // whole configuration is fetched again.
        if (cached != null && cached?.chatInfo != null && cached?.settings != null) {
            liveDataCached.value = ViewData(ViewData.Status.SUCCESS, cached)
            liveDataEvents.value = Events.CACHED_API_SUCCESS
            return
        }
        // No subscribeOn or observeOn is applied here, so the callbacks run on whatever thread the
        // repository stream delivers on; the subscribe hook uses postValue.
        RealTimeData.instance().cachedRepository.chat(writeKey, channel)
            .doOnSubscribe {
                liveDataCached.postValue(ViewData(ViewData.Status.LOADING))
            }
            .doOnNext { cached ->
                cached.chatInfo?.let { chatInfoList += it }
                // Stores the response in doOnNext, which runs before the subscriber, so observers
                // reacting to SUCCESS already read the new cached value.
                cached.publisher?.let { publisherList += it }
                this.cached = cached
            }
            .subscribe({
                liveDataCached.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.CACHED_API_SUCCESS
            }, { error ->
                liveDataCached.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.CACHED_API_ERROR
            }).apply(compositeDisposable::add)
    }

    /**
     * Zips all polls of the channel with the polls this user voted on and copies the user's
     * indexVote onto each poll with the same _id. Zip pairs the n-th emission of each source, so a
     * new result appears only after both streams have emitted again. Example: all = [A, B] and
     * mine = [A with indexVote 2] gives A with indexVote 2 and B with null.
     */
    internal fun loadPolls(
        channelId: String?,
        userId: String?
    ): Observable<List<Poll>> {
        return Observable.zip(
            RealTimeData.instance().pollRepository
                .findAllPollByFirebase(channelId),
            RealTimeData.instance().pollRepository
                .findMyVotesPollByFirebase(channelId, userId),
            BiFunction { allPolls: List<Poll>, myVotes: List<Poll> -> Pair(allPolls, myVotes) }
        ).map { (allPolls, myVotes) ->
            // Apply the current user's vote to each poll
            allPolls.map { poll ->
                poll.copy(indexVote = myVotes.firstOrNull { vote -> vote._id == poll._id }?.indexVote)
            }
        }
    }

    /**
     * Subscribes to the newest totalPerPage messages and rebuilds the display list on every
     * emission. flatMap pairs each message list with every poll list from a fresh loadPolls
     * stream, then the pair passes through typing, feature-flag filtering, poll tally merging and
     * date grouping in that order.
     */
    internal fun loadRecentMessages() {
        val chatRoomId: String? = cached?.chatInfo?._id
        val channelId = cached?.chatInfo?.mainChannelId
        // Both ids are required by the repository; without them the error goes to
        // liveDataStreamingMessages under CACHED_API_ERROR and no listener starts.
        if (chatRoomId.isNullOrEmpty() || channelId.isNullOrEmpty()) {
            liveDataStreamingMessages.value = ViewData(
                ViewData.Status.ERROR,
                error = Throwable("Invalid Chat Info")
            )
            liveDataEvents.value = Events.CACHED_API_ERROR
            return
        }
        // Recent and previous loads share this field, so starting either one replaces the other's
        // message listener.
        listenerMessagesRealtime?.dispose()
        listenerMessagesRealtime = RealTimeData.instance().chatRepository
            .listenRecentMessages(chatRoomId, channelId, totalPerPage)
            .flatMap(
                { loadPolls(channelId, userId()).toFlowable(BackpressureStrategy.BUFFER) },
                BiFunction { chatMessages: List<ChatMessage>, polls: List<Poll> ->
                    Pair(chatMessages, polls)
                }
            )
            .map { (chatMessageList, allPolls) ->
                val chatMessageListUpdatedFromType = updateChatMessageListWithType(
                    chatMessageList,
                    userId()
                )
                // Runs after typing because QnA messages are recognised by their chatMessageType,
                // and updateVotePoll likewise needs POLL set.
                val updatedChatMessageListByFeatureFlags = updateChatMessageByFeatureFlags(
                    chatMessageListUpdatedFromType,
                    cached
                )
                val chatMessageListUpdatedFromVotes =
                    updateVotePoll(updatedChatMessageListByFeatureFlags, allPolls)
                val chatMessageListGroupByDate = groupByDate(chatMessageListUpdatedFromVotes)
                addHeaderByDate(chatMessageListGroupByDate)
            }
            .doOnSubscribe {
                liveDataStreamingMessages.postValue(ViewData(ViewData.Status.LOADING))
            }
            .doAfterNext { list ->
                hasNextPage = totalPerPage == list.count { it.chatMessageType != ChatMessageType.DATE }
                chatMessageList = list
                // Runs after the list is handed downstream. The presence and poll listeners are
                // disposed and restarted on each emission, so they only start once a message list
                // exists.
                loadAllReactionsFromFirebase(list)
                listenUsersOnline()
                listenPollOnline(channelId)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataStreamingMessages.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.LOAD_RECENTS_SUCCESS
            }, { error ->
                liveDataStreamingMessages.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.LOAD_RECENTS_ERROR
            })
    }

    /**
     * Fetches an older page anchored at the first real message in chatMessageList. The page size
     * doubles before each request, 20 becoming 40 and then 80, and the value is saved, so a later
     * loadRecentMessages asks for that many too.
     */
    internal fun loadPreviousMessages() {
        val chatRoomId: String? = cached?.chatInfo?._id
        val channelId: String? = cached?.chatInfo?.mainChannelId
        val message: ChatMessage? =
            chatMessageList.firstOrNull { it.chatMessageType != ChatMessageType.DATE }
        // A list that is empty or holds only DATE rows has no anchor, so this reports an error
        // instead of requesting.
        if (chatRoomId.isNullOrEmpty() || channelId.isNullOrEmpty() || message == null) {
            liveDataLoadPreviousStreamingMessages.value = ViewData(
                ViewData.Status.ERROR,
                error = Throwable("Invalid Chat Info")
            )
            liveDataEvents.value = Events.CACHED_API_ERROR
            return
        }
        totalPerPage += totalPerPage
        listenerMessagesRealtime?.dispose()
        listenerMessagesRealtime = RealTimeData.instance().chatRepository
            .loadPreviousMessages(chatRoomId, channelId, message, totalPerPage)
            .flatMap(
                { loadPolls(channelId, userId()).toFlowable(BackpressureStrategy.BUFFER) },
                BiFunction { chatMessages: List<ChatMessage>, polls: List<Poll> ->
                    Pair(chatMessages, polls)
                }
            )
            .map { (chatMessageList, allPolls) ->
                val chatMessageListUpdatedFromType = updateChatMessageListWithType(
                    chatMessageList,
                    userId()
                )
                val updatedChatMessageListByFeatureFlags = updateChatMessageByFeatureFlags(
                    chatMessageListUpdatedFromType,
                    cached
                )
                val chatMessageListUpdatedFromVotes =
                    updateVotePoll(updatedChatMessageListByFeatureFlags, allPolls)
                val chatMessageListGroupByDate = groupByDate(chatMessageListUpdatedFromVotes)
                addHeaderByDate(chatMessageListGroupByDate)
            }
            .doOnSubscribe {
                liveDataLoadPreviousStreamingMessages.postValue(ViewData(ViewData.Status.LOADING))
            }
            .doAfterNext { list ->
                chatMessageList = list + chatMessageList
                loadAllReactionsFromFirebase(list)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataLoadPreviousStreamingMessages.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.LOAD_PREVIOUS_SUCCESS
            }, { error ->
                liveDataLoadPreviousStreamingMessages.value = ViewData(
                    ViewData.Status.ERROR,
                    error = error
                )
                liveDataEvents.value = Events.LOAD_PREVIOUS_ERROR
            })
    }

    /**
     * Posts a message to the main channel using the GraphQL key and site id from cached, with the
     * logged user's name and image, which are null when no user is logged in. The repository's
     * returned message is appended locally and MESSAGE_PUBLISHED is tracked before the subscriber
     * sees it.
     */
    internal fun sendMessage(
        text: String,
        mediaUrl: String?,
        isGif: Boolean
    ) {
        val graphqlPubApiKey = cached?.settings?.graphqlPubApiKey
        val siteId = cached?.chatInfo?.siteId
        val openChannelId = cached?.chatInfo?.mainChannelId
        // All three values must be non-empty; otherwise the error goes to liveDataSendMessages
        // under CACHED_API_ERROR and nothing is sent.
        if (graphqlPubApiKey.isNullOrEmpty() || siteId.isNullOrEmpty() ||
            openChannelId.isNullOrEmpty()
        ) {
            liveDataSendMessages.value = ViewData(
                ViewData.Status.ERROR,
                error = Throwable("Invalid Cached")
            )
            liveDataEvents.value = Events.CACHED_API_ERROR
            return
        }
        RealTimeData.instance().chatRepository
            .sendMessage(
                openChannelId = openChannelId,
                siteId = siteId,
                apiKey = graphqlPubApiKey,
                text = text,
                image = loggedUser?.image,
                videoUrl = mediaUrl,
                fullName = loggedUser?.name,
                userId = userId(),
                token = token(),
                isGif = isGif
            )
            .doOnNext {
                // Appended at the end of the list, after any DATE rows already there.
                chatMessageList += it
                Analytics.instance().track(AnalyticsKey.MESSAGE_PUBLISHED.value)
            }
            .doOnSubscribe {
                liveDataSendMessages.postValue(ViewData(ViewData.Status.LOADING))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataSendMessages.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.SEND_MESSAGE_SUCCESS
            }, { error ->
                liveDataSendMessages.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.SEND_MESSAGE_FAILED
            }).apply(compositeDisposable::add)
    }

    /**
     * Same checks and request fields as sendMessage plus replyId, but the reply is not appended to
     * chatMessageList here. Results share liveDataSendMessages and the same success and failure
     * events as plain sends.
     */
    internal fun sendReplyMessage(
        text: String,
        replyId: String,
        mediaUrl: String?,
        isGif: Boolean
    ) {
        val graphqlPubApiKey = cached?.settings?.graphqlPubApiKey
        val siteId = cached?.chatInfo?.siteId
        val openChannelId = cached?.chatInfo?.mainChannelId
        if (graphqlPubApiKey.isNullOrEmpty() || siteId.isNullOrEmpty() ||
            openChannelId.isNullOrEmpty()
        ) {
            liveDataSendMessages.value = ViewData(
                ViewData.Status.ERROR,
                error = Throwable("Invalid Cached")
            )
            liveDataEvents.value = Events.CACHED_API_ERROR
            return
        }
        RealTimeData.instance().chatRepository
            .replyMessage(
                openChannelId = openChannelId,
                siteId = siteId,
                apiKey = graphqlPubApiKey,
                text = text,
                image = loggedUser?.image,
                videoUrl = mediaUrl,
                fullName = loggedUser?.name,
                userId = userId(),
                replyId = replyId,
                token = token(),
                isGif = isGif
            )
            .doOnNext {
                Analytics.instance().track(AnalyticsKey.MESSAGE_PUBLISHED.value)
            }
            .doOnSubscribe {
                liveDataSendMessages.postValue(ViewData(ViewData.Status.LOADING))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataSendMessages.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.SEND_MESSAGE_SUCCESS
            }, { error ->
                liveDataSendMessages.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.SEND_MESSAGE_FAILED
            }).apply(compositeDisposable::add)
    }

    /**
     * Submits a vote, then applies it locally: the matching POLL message gets indexVoted and its
     * total raised by one. Only the API key and site id are checked; pollId is passed on even when
     * null.
     */
    internal fun votePoll(pollId: String?, indexVoted: Int) {
        val graphqlPubApiKey = cached?.settings?.graphqlPubApiKey
        val siteId = cached?.chatInfo?.siteId
        if (graphqlPubApiKey.isNullOrEmpty() || siteId.isNullOrEmpty()) {
            liveDataVotePoll.value = ViewData(
                ViewData.Status.ERROR,
                error = Throwable("Invalid Cached")
            )
            liveDataEvents.value = Events.VOTE_POLL_FAILED
            return
        }
        RealTimeData.instance().pollRepository
            .votePoll(
                pollId = pollId,
                indexVoted = indexVoted,
                userId = userId(),
                token = token(),
                apiKey = graphqlPubApiKey,
                siteId = siteId
            )
            .map { isVoted ->
                val chatMessageListUpdated =
                    updateMessageAfterPollVoted(chatMessageList, pollId, indexVoted)
                // isVoted is whatever votePoll emits; it becomes the third element of the Triple
                // sent on success.
                return@map Pair(isVoted, chatMessageListUpdated)
            }
            .doAfterNext { (_, list) ->
                chatMessageList = list
                Analytics.instance().track(AnalyticsKey.POLL_VOTED.value)
            }
            .doOnSubscribe {
                liveDataVotePoll.postValue(ViewData(ViewData.Status.LOADING))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataVotePoll.value = ViewData(
                    ViewData.Status.SUCCESS,
                    Pair(
                        first = Triple(pollId, indexVoted, it.first),
                        second = it.second
                    )
                )
                liveDataEvents.value = Events.VOTE_POLL_SUCCESS
            }, { error ->
                liveDataVotePoll.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.VOTE_POLL_FAILED
            }).apply(compositeDisposable::add)
    }

    /**
     * Same cache load as loadCached: returns the saved value when chatInfo and settings are both
     * present, otherwise fetches the chat for writeKey and channel and stores it.
     */
    internal fun alreadyLogged() {
        if (cached != null && cached?.chatInfo != null && cached?.settings != null) {
            liveDataCached.value = ViewData(ViewData.Status.SUCCESS, cached)
            liveDataEvents.value = Events.CACHED_API_SUCCESS
            return
        }
        RealTimeData.instance().cachedRepository.chat(writeKey, channel)
            .doOnSubscribe {
                liveDataCached.postValue(ViewData(ViewData.Status.LOADING))
            }
            .doOnNext { cached ->
                cached.chatInfo?.let { chatInfoList += it }
                cached.publisher?.let { publisherList += it }
                this.cached = cached
            }
            .subscribe({
                liveDataCached.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.CACHED_API_SUCCESS
            }, { error ->
                liveDataCached.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.CACHED_API_ERROR
            }).apply(compositeDisposable::add)
    }

    /**
     * Registers the user set earlier through externalUser(); without one it reports an Invalid
     * User error under REGISTERED_SSO_FAILED and makes no request.
     */
    internal fun registerSso() {
        externalUser?.let { user ->
            RealTimeData.instance().chatRepository
                .addUser(writeKey, user)
                .doOnNext {
                    // This doOnNext sits before observeOn, so it runs on the thread addUser emits
                    // on. The stored loggedUser feeds userId() and token() in every later request,
                    // and then changeUser or joinUser starts.
                    loggedUser = it
                    if (changedUser) changeUser(it) else joinUser()
                    Analytics.instance().track(AnalyticsKey.USER_SIGNED_UP.value)
                }
                .doOnSubscribe {
                    liveDataRegisterSso.postValue(ViewData(ViewData.Status.LOADING))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        liveDataRegisterSso.value = ViewData(ViewData.Status.SUCCESS)
                        liveDataEvents.value = Events.REGISTERED_SSO_SUCCESS
                    },
                    { error ->
                        liveDataRegisterSso.value = ViewData(ViewData.Status.ERROR, error = error)
                        liveDataEvents.value = Events.REGISTERED_SSO_FAILED
                    }
                ).apply(compositeDisposable::add)
        } ?: run {
            liveDataRegisterSso.value = ViewData(
                ViewData.Status.ERROR,
                error = Throwable("Invalid User")
            )
            liveDataEvents.value = Events.REGISTERED_SSO_FAILED
        }
    }

    /**
     * Registers a named user whose id is the analytics id; the follow-up is the same as in
     * registerSso.
     */
    internal fun registerUser(name: String) {
        val user = ExternalUser(Analytics.userId(), name)
        RealTimeData.instance().chatRepository
            .addUser(writeKey, user)
            .doOnNext {
                loggedUser = it
                if (changedUser) changeUser(it) else joinUser()
                Analytics.instance().track(AnalyticsKey.USER_SIGNED_UP.value)
            }
            .doOnSubscribe {
                liveDataRegisterUser.postValue(ViewData(ViewData.Status.LOADING))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    liveDataRegisterUser.value = ViewData(ViewData.Status.SUCCESS)
                    liveDataEvents.value = Events.REGISTERED_SUCCESS
                },
                { error ->
                    liveDataRegisterUser.value = ViewData(ViewData.Status.ERROR, error = error)
                    liveDataEvents.value = Events.REGISTERED_FAILED
                }
            ).apply(compositeDisposable::add)
    }

    internal fun registerAnonymous() {
        // An anonymous registration carries only the analytics id and no name.
        val user = ExternalUser(Analytics.userId())
        RealTimeData.instance().chatRepository
            .addUser(writeKey, user)
            .doOnNext {
                loggedUser = it
                if (changedUser) changeUser(it) else joinUser()
                Analytics.instance().track(AnalyticsKey.USER_SIGNED_UP.value)
            }
            .doOnSubscribe {
                liveDataRegisterAnonymous.postValue(ViewData(ViewData.Status.LOADING))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    liveDataRegisterAnonymous.value = ViewData(ViewData.Status.SUCCESS)
                    liveDataEvents.value = Events.REGISTERED_ANONYMOUS_SUCCESS
                },
                { error ->
                    liveDataRegisterAnonymous.value = ViewData(ViewData.Status.ERROR, error = error)
                    liveDataEvents.value = Events.REGISTERED_ANONYMOUS_FAILED
                }
            ).apply(compositeDisposable::add)
    }

    /**
     * Only forgets the companion's logged user; the external SSO user, cached data and listeners
     * are left as they are.
     */
    internal fun logout() {
        clearUser()
        liveDataLogout.value = ViewData(ViewData.Status.SUCCESS)
        liveDataEvents.value = Events.LOGOUT
        Analytics.instance().track(AnalyticsKey.USER_LOGGED_OUT.value)
    }

    /**
     * Marks the message as hearted and raises its count before the request: 3 becomes 4, and a
     * null count becomes 1. The updated list is stored and posted with LOADING; useNewReactionApi
     * chooses the socket or Firebase request. The list comes from the parameter, not from
     * this.chatMessageList.
     */
    internal fun sendReaction(
        messageKey: String?,
        chatMessageList: List<ChatMessage>
    ) {
        val chatRoomId = cached?.chatInfo?._id
        val openChannelId = cached?.chatInfo?.mainChannel?._id
        val chatVersion = cached?.chatInfo?.version
        val publisherId = cached?.publisher?._id
        val updatedList = chatMessageList.map {
            // A null messageKey matches messages whose key is also null.
            if (it.key == messageKey) {
                val totalReactions = it.totalReactions?.let { totalReactions -> totalReactions + 1 }
                    ?: 1
                it.copy(isWatchedReaction = true, totalReactions = totalReactions)
            } else {
                it
            }
        }
        this.chatMessageList = updatedList
        // The socket request sends no token; the Firebase request includes token().
        if (useNewReactionApi()) {
            RealTimeData.instance().heartRepository
                .saveHeartBySocket(
                    openChannelId = openChannelId,
                    chatRoomId = chatRoomId,
                    chatRoomVersion = chatVersion,
                    publisherId = publisherId,
                    itemId = messageKey,
                    userId = userId()
                )
                .doOnSubscribe {
                    liveDataSendReactions.postValue(ViewData(ViewData.Status.LOADING, updatedList))
                }
                .doOnNext {
                    Analytics.instance().track(AnalyticsKey.REACTION_CREATED.value)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // SUCCESS carries no list; the updated rows were already delivered with
                    // LOADING.
                    liveDataSendReactions.value = ViewData(ViewData.Status.SUCCESS)
                    liveDataEvents.value = Events.SEND_REACTIONS_SUCCESS
                }, { error ->
                    liveDataSendReactions.value = ViewData(ViewData.Status.ERROR, error = error)
                    liveDataEvents.value = Events.SEND_REACTIONS_ERROR
                }).apply(compositeDisposable::add)
        } else {
            RealTimeData.instance().heartRepository
                .saveHeartByFirebase(
                    openChannelId = openChannelId,
                    chatRoomId = chatRoomId,
                    chatRoomVersion = chatVersion,
                    publisherId = publisherId,
                    itemId = messageKey,
                    userId = userId(),
                    token = token()
                )
                .doOnSubscribe {
                    liveDataSendReactions.postValue(ViewData(ViewData.Status.LOADING, updatedList))
                }
                .doOnNext {
                    Analytics.instance().track(AnalyticsKey.REACTION_CREATED.value)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    liveDataSendReactions.value = ViewData(ViewData.Status.SUCCESS)
                    liveDataEvents.value = Events.SEND_REACTIONS_SUCCESS
                }, { error ->
                    liveDataSendReactions.value = ViewData(ViewData.Status.ERROR, error = error)
                    liveDataEvents.value = Events.SEND_REACTIONS_ERROR
                }).apply(compositeDisposable::add)
        }
    }

    /**
     * Reverses sendReaction locally: clears isWatchedReaction and lowers the count by one, so 1
     * becomes 0 and a null count stays null. Deletion goes through GraphQL whichever reaction API
     * is enabled, and missing cached values are passed on as nulls.
     */
    internal fun deleteReaction(
        messageKey: String?,
        chatMessageList: List<ChatMessage>
    ) {
        val graphqlPubApiKey = cached?.settings?.graphqlPubApiKey
        val siteId = cached?.chatInfo?.siteId
        val updatedList = chatMessageList.map {
            if (it.key == messageKey) {
                val totalReactions = it.totalReactions?.let { totalReactions -> totalReactions - 1 }
                it.copy(isWatchedReaction = false, totalReactions = totalReactions)
            } else {
                it
            }
        }
        this.chatMessageList = updatedList
        RealTimeData.instance().heartRepository
            .deleteHeartByGraphQl(
                itemId = messageKey,
                userId = userId(),
                token = token(),
                siteId = siteId,
                apiKey = graphqlPubApiKey
            )
            .doOnSubscribe {
                liveDataDeleteReactions.postValue(ViewData(ViewData.Status.LOADING, updatedList))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataDeleteReactions.value = ViewData(ViewData.Status.SUCCESS)
                liveDataEvents.value = Events.DELETE_REACTIONS_SUCCESS
            }, { error ->
                liveDataDeleteReactions.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.DELETE_REACTIONS_ERROR
            }).apply(compositeDisposable::add)
    }

    /**
     * Starts the socket reaction listener first (which only subscribes with the new API), then
     * announces the user in the main channel; anonymous is true when the logged user has no _id.
     */
    private fun joinUser() {
        listenAllReactionsFromSocket()
        RealTimeData.instance().userRepository
            .join(
                openChannelId = cached?.chatInfo?.mainChannelId,
                siteId = cached?.chatInfo?.siteId,
                userId = userId(),
                anonymous = loggedUser?._id.isNullOrEmpty(),
                fullName = loggedUser?.name,
                image = loggedUser?.image
            )
            .doOnSubscribe {
                liveDataJoinUser.postValue(ViewData(ViewData.Status.LOADING))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataJoinUser.value = ViewData(ViewData.Status.SUCCESS)
                liveDataEvents.value = Events.USER_JOINED_SUCCESS
            }, { error ->
                liveDataJoinUser.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.USER_JOINED_ERROR
            }).apply(compositeDisposable::add)
    }

    /**
     * Each emission replaces channelReactionsList, which loadMyReactionsFromSocket later merges
     * with the user's own reactions.
     */
    private fun listenAllReactionsFromSocket() {
        if (useNewReactionApi()) {
            listenerReactionsRealtime?.dispose()
            listenerReactionsRealtime = RealTimeData.instance().heartRepository
                .listenHeartBySocket()
                .doOnSubscribe {
                    liveDataRealtimeReactionsMessages.postValue(ViewData(ViewData.Status.LOADING))
                }
                .doOnNext {
                    channelReactionsList = it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    liveDataRealtimeReactionsMessages.value = ViewData(ViewData.Status.SUCCESS, it)
                    liveDataEvents.value = Events.LOAD_CHANNEL_REACTIONS_SUCCESS
                }, { error ->
                    liveDataRealtimeReactionsMessages.value =
                        ViewData(ViewData.Status.ERROR, error = error)
                    liveDataEvents.value = Events.LOAD_CHANNEL_REACTIONS_ERROR
                })
        }
    }

    /**
     * Disposes the previous presence subscription before subscribing again, so repeated
     * recent-message emissions keep a single presence listener.
     */
    private fun listenUsersOnline() {
        listenerUsersOnlineRealtime?.dispose()
        listenerUsersOnlineRealtime = RealTimeData.instance().userRepository
            .online()
            .doOnSubscribe {
                liveDataUsersOnline.postValue(ViewData(ViewData.Status.LOADING))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataUsersOnline.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.USERS_ONLINE_SUCCESS
            }, { error ->
                liveDataUsersOnline.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.USERS_ONLINE_ERROR
            })
    }

    /**
     * Refreshes the tallies of POLL messages from a live poll list, matching polls by _id and
     * options by name, with 0 where no match exists. Unlike updateVotePoll it leaves indexVoted
     * unchanged. Example: option "Yes" with a live option "Yes" at total 7 gets 7, while an option
     * missing from the live data gets 0.
     */
    internal fun updatePollMessageRealtime(
        chatMessageList: List<ChatMessage>,
        pollList: List<Poll>
    ): List<ChatMessage> {
        return chatMessageList.map {
            if (it.chatMessageType == ChatMessageType.POLL) {
                val poll = pollList.firstOrNull { poll ->
                    poll._id == it.poll?._id
                }
                val optionsUpdated = it.poll?.options?.map { option ->
                    val optionsFromFirebase = poll?.options?.values?.firstOrNull { optionFirebase ->
                        optionFirebase.name == option.name
                    }
                    option.copy(total = optionsFromFirebase?.total ?: 0)
                }
                it.copy(
                    poll = it.poll?.copy(
                        total = poll?.total ?: 0,
                        options = optionsUpdated
                    )
                )
            } else {
                it
            }
        }
    }

    /**
     * Maps each live poll list against the chatMessageList current at that moment, so tallies
     * apply to whatever rows are loaded, and stores the result back.
     */
    private fun listenPollOnline(channelId: String?) {
        listenerPollRealtime?.dispose()
        listenerPollRealtime = RealTimeData.instance().pollRepository
            .listenPollByFirebase(channelId)
            .map { pollList ->
                updatePollMessageRealtime(chatMessageList, pollList)
            }
            .doOnSubscribe {
                liveDataPollsUpdate.postValue(ViewData(ViewData.Status.LOADING))
            }
            .doAfterNext { chatMessageList ->
                this.chatMessageList = chatMessageList
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataPollsUpdate.value = ViewData(ViewData.Status.SUCCESS, it)
                liveDataEvents.value = Events.POLLS_UPDATED_SUCCESS
            }, { error ->
                liveDataPollsUpdate.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.POLLS_UPDATED_ERROR
            })
    }

    /**
     * Runs only with the legacy reaction API: fetches all hearts of the main channel for this
     * user, merges them into the given list and stores that list as chatMessageList.
     */
    private fun loadAllReactionsFromFirebase(
        chatMessageList: List<ChatMessage>
    ) {
        if (!useNewReactionApi()) {
            RealTimeData.instance().heartRepository
                .findAllHeartByFirebase(
                    openChannelId = cached?.chatInfo?.mainChannel?._id,
                    userId = userId()
                )
                .doOnSubscribe {
                    liveDataReactionsMessages.postValue(ViewData(ViewData.Status.LOADING))
                }
                .map { reactions ->
                    updateChatMessageListWithReactions(
                        chatMessageList = chatMessageList,
                        reactionsList = reactions,
                        userId = userId()
                    )
                }
                .doOnNext {
                    this.chatMessageList = it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    liveDataReactionsMessages.value = ViewData(ViewData.Status.SUCCESS, it)
                    liveDataEvents.value = Events.LOAD_FIREBASE_REACTIONS_SUCCESS
                }, { error ->
                    liveDataReactionsMessages.value =
                        ViewData(ViewData.Status.ERROR, error = error)
                    liveDataEvents.value = Events.LOAD_FIREBASE_REACTIONS_ERROR
                })
        }
    }

    /**
     * Needs both a non-empty list and socket reaction records; otherwise nothing is requested or
     * emitted. The user's own reactions are merged into the channel records by itemId, the result
     * is applied to the messages, and both lists are stored before SUCCESS delivers the message
     * list.
     */
    internal fun loadMyReactionsFromSocket(chatMessageList: List<ChatMessage>) {
        if (chatMessageList.isNotEmpty() && channelReactionsList.isNotEmpty()) {
            RealTimeData.instance().heartRepository
                .findMyHeartBySocket()
                .doOnSubscribe {
                    liveDataReactionsMessages.postValue(ViewData(ViewData.Status.LOADING))
                }
                .map { myReactionsList ->
                    val channelReactionsListUpdate =
                        updateChannelReactionsListWithMyReactions(
                            channelReactionsList = channelReactionsList,
                            myReactionsList = myReactionsList
                        )
                    val chatMessageListUpdated =
                        updateChatMessageListWithReactions(
                            chatMessageList = chatMessageList,
                            reactionsList = channelReactionsListUpdate,
                            userId = userId()
                        )
                    return@map Pair(channelReactionsListUpdate, chatMessageListUpdated)
                }
                .doOnNext { (channelReactionsListUpdated, chatMessageListUpdated) ->
                    this.channelReactionsList = channelReactionsListUpdated
                    this.chatMessageList = chatMessageListUpdated
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    liveDataReactionsMessages.value = ViewData(ViewData.Status.SUCCESS, it.second)
                    liveDataEvents.value = Events.LOAD_MY_REACTIONS_SUCCESS
                }, { error ->
                    liveDataReactionsMessages.value =
                        ViewData(ViewData.Status.ERROR, error = error)
                    liveDataEvents.value = Events.LOAD_MY_REACTIONS_ERROR
                })
        }
    }

    /**
     * Opens the RealTimeData connection and announces START_STREAMING; loading messages is a
     * separate call.
     */
    internal fun start() {
        RealTimeData.instance().connect()
        liveDataEvents.value = Events.START_STREAMING
    }

    /**
     * Disconnects, empties the in-memory lists and disposes the four listeners. The saved cached
     * value, page size and hasNextPage stay in savedStateHandle.
     */
    internal fun stop() {
        RealTimeData.instance().disconnect()
        publisherList = emptyList()
        chatInfoList = emptyList()
        chatMessageList = emptyList()
        channelReactionsList = emptyList()
        stopStreaming()
        liveDataEvents.value = Events.STOP_STREAMING
    }

    /**
     * Disposes what was added to compositeDisposable; the four listener fields are released by
     * stopStreaming.
     */
    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }

    /**
     * Updates the user's name, image and anonymous flag in the main channel after re-registration.
     * It is reached from the registration doOnNext, so the first event goes out with postValue.
     * Success and failure report under the USERS_ONLINE events.
     */
    private fun changeUser(loggedUser: LoggedUser) {
        liveDataEvents.postValue(Events.CHANGE_USER)
        RealTimeData.instance().userRepository
            .update(
                openChannelId = cached?.chatInfo?.mainChannelId,
                userId = userId(),
                anonymous = loggedUser._id.isNullOrEmpty(),
                fullName = loggedUser.name,
                image = loggedUser.image
            )
            .doOnSubscribe {
                liveDataChangeUser.postValue(ViewData(ViewData.Status.LOADING))
            }
            .doOnComplete {
                // changedUser returns to false on completion or error, so the next registration
                // joins instead of updating.
                changedUser = false
            }
            .doOnError {
                changedUser = false
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                liveDataChangeUser.value = ViewData(ViewData.Status.SUCCESS)
                liveDataEvents.value = Events.USERS_ONLINE_SUCCESS
            }, { error ->
                liveDataChangeUser.value = ViewData(ViewData.Status.ERROR, error = error)
                liveDataEvents.value = Events.USERS_ONLINE_ERROR
            })
    }

    /**
     * Each field is nulled after disposal, so the safe-call disposes elsewhere skip it until a new
     * listener is assigned.
     */
    private fun stopStreaming() {
        listenerPollRealtime?.dispose()
        listenerUsersOnlineRealtime?.dispose()
        listenerMessagesRealtime?.dispose()
        listenerReactionsRealtime?.dispose()
        listenerPollRealtime = null
        listenerUsersOnlineRealtime = null
        listenerMessagesRealtime = null
        listenerReactionsRealtime = null
    }

    /**
     * loggedUser lives in the companion, so this changes isLogged, userId and token for every
     * instance.
     */
    internal fun clearUser() {
        loggedUser = null
    }

    /**
     * False when cached or chatInfo is missing, in which case the Firebase heart paths are used.
     */
    internal fun useNewReactionApi() = cached?.chatInfo?.useNewReactionAPI == true

    /**
     * The order of checks decides the type: poll and QnA come from the uppercased type string,
     * then a reply from this user, any other reply, and finally plain sent or received. A sender
     * matches the user by either anonymousId or uid. Example: type "poll_published" gives POLL
     * whoever sent it.
     */
    private fun recoverChatMessageTypeLogged(
        chatMessage: ChatMessage,
        userId: String?
    ): ChatMessageType {
        if (chatMessage.type?.uppercase(Locale.getDefault()) == POLL_PUBLISHED) {
            return ChatMessageType.POLL
        }
        if (chatMessage.type?.uppercase(Locale.getDefault()) == QUESTION_ANSWER) {
            return ChatMessageType.QUESTION_ANSWER
        }
        if ((chatMessage.sender?.anonymousId == userId || chatMessage.sender?.uid == userId) &&
            chatMessage.replyMessage != null
        ) {
            return ChatMessageType.SENDER_REPLY
        }
        if (chatMessage.replyMessage != null) {
            return ChatMessageType.RECEIVED_REPLY
        }
        // With no user id, only the received type is left for a non-reply message.
        if (userId == null) {
            return ChatMessageType.RECEIVED
        }
        return when (chatMessage.sender?.anonymousId == userId || chatMessage.sender?.uid == userId) {
            true -> ChatMessageType.SENDER
            false -> ChatMessageType.RECEIVED
        }
    }

    /**
     * Without a login nothing counts as the user's own, so only POLL, QUESTION_ANSWER,
     * RECEIVED_REPLY and RECEIVED can result.
     */
    private fun recoverChatMessageTypeNotLogged(chatMessage: ChatMessage): ChatMessageType {
        if (chatMessage.type?.uppercase(Locale.getDefault()) == QUESTION_ANSWER) {
            return ChatMessageType.QUESTION_ANSWER
        }
        return when {
            chatMessage.type?.uppercase(Locale.getDefault()) == POLL_PUBLISHED ->
                ChatMessageType.POLL
            chatMessage.replyMessage != null ->
                ChatMessageType.RECEIVED_REPLY
            else ->
                ChatMessageType.RECEIVED
        }
    }

    /**
     * Groups messages by their calendar day string. groupBy keeps first-seen order and puts all
     * messages of one day in the same group, even when they are not adjacent in the input.
     */
    private fun groupByDate(
        chatMessageList: List<ChatMessage>
    ): Map<String, List<ChatMessage>> {
        return chatMessageList.groupBy { item ->
            Date(item.createdAt).formatByPattern("MM/dd/yyyy")
        }
    }

    /**
     * Puts a DATE row at the head of each day's group and flattens the groups in map order; the
     * header id is the parsed day in milliseconds. Example: m1 and m2 on day A and m3 on day B
     * give [DATE A, m1, m2, DATE B, m3].
     */
    private fun addHeaderByDate(
        groupByDate: Map<String, List<ChatMessage>>
    ): List<ChatMessage> {
        return groupByDate.map { (key, list) ->
            key to list.toMutableList().also { mutableList ->
                val date = parseByPattern(key, "MM/dd/yyyy")
                mutableList.add(
                    0,
                    ChatMessage(
                        id = date.time,
                        chatMessageType = ChatMessageType.DATE
                    )
                )
            }
        }.flatMap { (_, values) -> values }
    }

    /**
     * With no timeZone given, the formatter uses the default zone of the given locale's
     * SimpleDateFormat.
     */
    private fun parseByPattern(
        input: String,
        pattern: String,
        timeZone: TimeZone? = null,
        locale: Locale = Locale.getDefault()
    ): Date {
        // A parse failure or a null result gives the current time, so a malformed key never throws
        // and the header id becomes the moment of parsing.
        return try {
            val simpleDateFormat = SimpleDateFormat(pattern, locale)
            timeZone?.let { simpleDateFormat.timeZone = it }
            simpleDateFormat.parse(input) ?: Date()
        } catch (parseException: ParseException) {
            Date()
        }
    }

    /**
     * Merges the zipped poll data into POLL messages on load: poll and option totals matched by
     * poll _id and option name, 0 when missing, and indexVoted from the user's vote set by
     * loadPolls, null when not voted or when the poll is missing.
     */
    internal fun updateVotePoll(
        chatMessageList: List<ChatMessage>,
        pollList: List<Poll>
    ): List<ChatMessage> {
        return chatMessageList.map {
            if (it.chatMessageType == ChatMessageType.POLL) {
                val poll = pollList.firstOrNull { poll ->
                    poll._id == it.poll?._id
                }
                val optionsUpdated = it.poll?.options?.map { option ->
                    val optionsFromFirebase = poll?.options?.values?.firstOrNull { optionFirebase ->
                        optionFirebase.name == option.name
                    }
                    option.copy(
                        total = optionsFromFirebase?.total ?: 0
                    )
                }
                it.copy(
                    poll = it.poll?.copy(
                        total = poll?.total ?: 0,
                        indexVoted = poll?.indexVote,
                        options = optionsUpdated
                    )
                )
            } else {
                it
            }
        }
    }

    /**
     * Keeps QnA messages only when QnA is enabled and a non-empty qnaId is set on the main
     * channel; any other message is kept only when it has no card.
     */
    private fun updateChatMessageByFeatureFlags(
        chatMessageList: List<ChatMessage>,
        cached: Cached?
    ): List<ChatMessage> {
        return chatMessageList.filter {
            if (it.chatMessageType == ChatMessageType.QUESTION_ANSWER) {
                cached?.chatInfo?.mainChannel?.qnaIsEnabled == true &&
                    cached.chatInfo?.mainChannel?.qnaId?.isNotEmpty() == true
            } else {
                it.card == null
            }
        }
    }

    /**
     * isLogged is checked for each message, and the same userId is used for all of them.
     */
    private fun updateChatMessageListWithType(
        chatMessageList: List<ChatMessage>,
        userId: String?
    ): List<ChatMessage> {
        return chatMessageList.map {
            it.copy(
                chatMessageType = when (isLogged()) {
                    true -> recoverChatMessageTypeLogged(
                        chatMessage = it,
                        userId = userId
                    )
                    false -> recoverChatMessageTypeNotLogged(
                        chatMessage = it
                    )
                }
            )
        }
    }

    /**
     * Example: the voted poll with total 5 becomes 6 and gets the chosen indexVoted; a null total
     * becomes 0, not 1. Other messages are returned unchanged.
     */
    internal fun updateMessageAfterPollVoted(
        chatMessageList: List<ChatMessage>,
        pollId: String?,
        indexVoted: Int
    ): List<ChatMessage> {
        return chatMessageList.map {
            if (it.chatMessageType == ChatMessageType.POLL &&
                it.poll?._id == pollId
            ) {
                it.copy(
                    poll = it.poll?.copy(
                        indexVoted = indexVoted,
                        total = it.poll?.total?.plus(1) ?: 0
                    )
                )
            } else {
                it
            }
        }
    }

    /**
     * For each channel record with a matching itemId in the user's list, copies the user's fields
     * over it, including reaction and userId, which later set isWatchedReaction. The love count is
     * kept from the channel record since it is not among the copied fields. Channel records the
     * user did not make stay as they are, and user records without a channel entry are dropped.
     */
    private fun updateChannelReactionsListWithMyReactions(
        channelReactionsList: List<Reactions>,
        myReactionsList: List<Reactions>
    ): List<Reactions> {
        return channelReactionsList.map { channelReactions ->
            val myReaction = myReactionsList.firstOrNull { myReactions ->
                myReactions.itemId == channelReactions.itemId
            }
            myReaction?.let {
                channelReactions.copy(
                    isDashboardUser = myReaction.isDashboardUser,
                    eventId = myReaction.eventId,
                    widgetId = myReaction.widgetId,
                    widgetType = myReaction.widgetType,
                    itemId = myReaction.itemId,
                    itemType = myReaction.itemType,
                    openChannelId = myReaction.openChannelId,
                    publisherId = myReaction.publisherId,
                    chatRoomVersion = myReaction.chatRoomVersion,
                    chatRoomId = myReaction.chatRoomId,
                    reaction = myReaction.reaction,
                    userId = myReaction.userId
                )
            } ?: channelReactions
        }
    }

    /**
     * Every message is rebuilt, so isWatchedReaction becomes false wherever no matching reaction
     * exists.
     */
    private fun updateChatMessageListWithReactions(
        chatMessageList: List<ChatMessage>,
        reactionsList: List<Reactions>?,
        userId: String
    ) = chatMessageList.map { chatMessage ->
        val reaction = reactionsList?.firstOrNull { reaction ->
            reaction.itemId == chatMessage.key
        }
        // Prefers the count stored in the message's own reactions map under "love" if it is an
        // Int. Otherwise it parses the love field of the matching reaction, and a value
        // that is missing or not numeric gives null. The heart counts as watched only when the
        // matching reaction is "love" and was made by this user.
        chatMessage.copy(
            totalReactions = chatMessage.reactions?.get(LOVE) as? Int
                ?: reaction?.love?.toIntOrNull(),
            isWatchedReaction = reaction?.reaction == LOVE && reaction.userId == userId
        )
    }

    companion object {
        /**
         * Starting page size; loadPreviousMessages doubles it from here.
         */
        const val PER_PAGE = 20
        private const val INSTANCE_STATE_CACHED = "instanceStateCached"
        private const val INSTANCE_STATE_TOTAL_PER_PAGE = "instanceStateTotalPerPage"
        private const val INSTANCE_STATE_HAS_NEXT_PAGE = "instanceStateHasNextPage"

        /**
         * Compared against the message type after uppercasing, so lowercase values from the server
         * also match.
         */
        private const val POLL_PUBLISHED = "POLL_PUBLISHED"
        private const val QUESTION_ANSWER = "QNA_QUESTION_ANSWER"

        /**
         * Used both as the key into a message's reactions map and as the reaction value that marks
         * a heart.
         */
        private const val LOVE = "love"

        /**
         * Shared by all instances and passed to the cache fetch and to addUser.
         */
        internal var writeKey = ""
        internal var channel = ""
        /**
         * Set by a successful registration and cleared by clearUser; isLogged, userId and token
         * read it.
         */
        private var loggedUser: LoggedUser? = null
        private var externalUser: ExternalUser? = null
        /**
         * A single event stream for every operation, shared across instances, so its observers
         * receive events from all of them.
         */
        internal val liveDataEvents = MutableSingleLiveData<Events>()
        internal fun externalUser(user: ExternalUser) {
            externalUser = user
        }

        internal fun isLoggedSso() = externalUser != null
        internal fun isLogged() = loggedUser != null
        internal fun currentUser() = loggedUser
        /**
         * Falls back to the analytics id when no user is logged in or the logged user has no _id.
         */
        internal fun userId() = loggedUser?._id ?: Analytics.userId()
        /**
         * Null when no user is logged in, in which case requests carry no token.
         */
        internal fun token() = loggedUser?.token
    }
}

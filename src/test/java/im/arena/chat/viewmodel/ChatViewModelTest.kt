/*
 * Drives ChatViewModel under Robolectric against the in-memory ChatServer, checking how it loads
 * the chat configuration, recent and older pages, live streams, sending and replies, polls,
 * hearts, sign-in and presence. Each test first calls load(), and most then call start(). Results
 * arrive as ViewData on LiveData; fresh() runs an action and waits, through await, for a SUCCESS
 * that the action posts. The last event is read from ChatViewModel's companion, and the user,
 * channel and write key also live there, so this state is shared by every ViewModel in a test and
 * across tests.
 */
package im.arena.chat.viewmodel

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import im.arena.analytics.Analytics
import im.arena.chat.await
import im.arena.chat.model.Events
import im.arena.commons.ViewData
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.ChatMessage
import im.arena.realtimedata.model.ChatMessageType
import im.arena.realtimedata.model.ExternalUser
import im.arena.realtimedata.server.ChatServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Robolectric supplies the main Looper that LiveData observers and posted values need.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    /**
     * The restored model in the first test reuses this handle, so the configuration that vm loaded
     * is visible to it.
     */
    private val handle = SavedStateHandle()
    private val vm = ChatViewModel(handle)
    /**
     * Companion-level LiveData, so it holds whichever ViewModel posted last, not just vm.
     */
    private val events get() = ChatViewModel.liveDataEvents.value

    @Before
    fun setUp() {
        // Login state is read through the companion (currentUser, isLogged), so it would otherwise
        // carry over from the previous test.
        vm.clearUser()
        // The first test switches the write key to an unknown one; later loads need the seeded key
        // back.
        ChatViewModel.writeKey = ChatServer.WRITE_KEY
    }

    @After
    fun tearDown() = vm.stop()

    @Test
    fun loadsTheChatConfigurationOnceAndFailsForAnUnknownChat() {
        load()
        // The seed stores the "live" channel under the id "chat-live".
        assertEquals("chat-live", vm.cached?.chatInfo?._id)
        assertEquals(Events.CACHED_API_SUCCESS, events)

        // The server has no chat under this key, so any success after this point can't come from a
        // fresh fetch.
        ChatViewModel.writeKey = "unknown"
        val restored = ChatViewModel(handle)
        restored.loadCached()
        // The restored model still reports SUCCESS, because it takes the configuration from the
        // shared handle.
        assertEquals(ViewData.Status.SUCCESS, restored.liveDataCached.value?.status)
        assertEquals(Events.CACHED_API_SUCCESS, events)
        // Already logged with a restored configuration, so no new event is posted.
        restored.alreadyLogged()
        assertEquals(Events.CACHED_API_SUCCESS, events)

        // An empty handle plus the unknown key forces a fetch, which fails.
        val unknown = ChatViewModel(SavedStateHandle())
        // Watches for ERROR, not the default SUCCESS.
        val error = watch(unknown.liveDataCached, ViewData.Status.ERROR)
        unknown.alreadyLogged()
        await { error() != null }
        assertEquals(Events.CACHED_API_ERROR, events)
    }

    @Test
    fun stopEndsTheStreamsAndEmptiesTheList() {
        load()
        vm.start()
        assertEquals(Events.START_STREAMING, events)
        recent()

        vm.stop()
        assertEquals(Events.STOP_STREAMING, events)
        assertTrue(vm.chatMessageList.isEmpty())
        // Watching starts after stop, so anything seen here arrived after the streams ended.
        val stream = watch(vm.liveDataStreamingMessages)
        postAsAnotherUser("after the stop")
        // The sleep gives the background delivery time, and idling the main Looper flushes
        // anything posted, so a null result means nothing arrived at all.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(stream())
    }

    @Test
    fun loadsRecentMessagesTypedFilteredWithOneHeaderPerDayAndLive() {
        load()
        vm.start()
        val list = recent()
        // DATE rows are day headers; every other row is typed by its content: a plain message, a
        // reply, a Q&A item or a poll.
        val messages = list.filter { it.chatMessageType != ChatMessageType.DATE }
        assertEquals(
            setOf(ChatMessageType.RECEIVED, ChatMessageType.RECEIVED_REPLY, ChatMessageType.QUESTION_ANSWER, ChatMessageType.POLL),
            messages.map { it.chatMessageType }.toSet()
        )
        // The seeded "Match preview" carries a card, so this shows that card messages are dropped
        // from the list.
        assertTrue(messages.none { it.card != null })
        assertNotNull(messages.first { it.chatMessageType == ChatMessageType.POLL }.poll?.total)
        // Walks the list in order: each DATE row's id is a timestamp of its day, and every message
        // below it must fall on that same day.
        var headerDay: String? = null
        val headerDays = mutableListOf<String>()
        list.forEach {
            if (it.chatMessageType == ChatMessageType.DATE) headerDay = day(it.id!!).also(headerDays::add)
            else assertEquals(headerDay, day(it.createdAt))
        }
        // Exactly one header per distinct message day, in the same order as the messages.
        assertEquals(messages.map { day(it.createdAt) }.distinct(), headerDays)

        val stream = watch(vm.liveDataStreamingMessages)
        // Sent as user-carla, not the ViewModel's user, so it must arrive typed RECEIVED.
        postAsAnotherUser("live from Carla")
        await { stream()?.data?.any { it.message?.text == "live from Carla" && it.chatMessageType == ChatMessageType.RECEIVED } == true }

        // No configuration was loaded, so loading fails before any request is made.
        val withoutChat = ChatViewModel(SavedStateHandle())
        withoutChat.loadRecentMessages()
        assertEquals("Invalid Chat Info", withoutChat.liveDataStreamingMessages.value?.error?.message)
    }

    @Test
    fun putsThePreviousPageInFront() {
        load()
        // A page size of 2 keeps part of the seeded channel for the previous page.
        vm.totalPerPage = 2
        val recent = recent()

        val previous = fresh(vm.liveDataLoadPreviousStreamingMessages) { vm.loadPreviousMessages() }

        // Loading a page moves the size from 2 to 4.
        assertEquals(4, vm.totalPerPage)
        assertTrue(previous.any { it.chatMessageType != ChatMessageType.DATE })
        assertTrue(previous.last().createdAt <= recent.first { it.chatMessageType != ChatMessageType.DATE }.createdAt)
        // The merged list may be posted after the page's own result, so this waits until the older
        // page sits in front of the recent one.
        await { vm.chatMessageList == previous + recent }
        // The seed stores six messages in the channel, more than the four fetched so far.
        assertTrue(vm.hasNextPage)
    }

    @Test
    fun sendsAndRepliesAsTheSender() {
        load()
        vm.start()
        register { vm.registerUser("Dana") }
        recent()

        val sent = fresh(vm.liveDataSendMessages) { vm.sendMessage("hello all", null, false) }
        val stream = watch(vm.liveDataStreamingMessages)
        // Replies point at the sent message by the key the server gave it.
        vm.sendReplyMessage("and a reply", sent.key!!, null, false)
        await { stream()?.data?.any { it.message?.text == "and a reply" } == true }
        val list = stream()!!.data!!
        // Own messages are typed SENDER and own replies SENDER_REPLY.
        assertEquals(ChatMessageType.SENDER, list.first { it.key == sent.key }.chatMessageType)
        assertEquals(ChatMessageType.SENDER_REPLY, list.first { it.message?.text == "and a reply" }.chatMessageType)

        // No configuration was loaded, so both send and reply fail at once with the same error.
        val withoutSettings = ChatViewModel(SavedStateHandle())
        withoutSettings.sendMessage("lost", null, false)
        assertEquals("Invalid Cached", withoutSettings.liveDataSendMessages.value?.error?.message)
        withoutSettings.sendReplyMessage("lost", sent.key!!, null, false)
        assertEquals("Invalid Cached", withoutSettings.liveDataSendMessages.value?.error?.message)
    }

    @Test
    fun logoutLeavesOwnMessagesTypedAsReceived() {
        load()
        register { vm.registerUser("Dana") }
        val sent = fresh(vm.liveDataSendMessages) { vm.sendMessage("mine", null, false) }

        vm.logout()
        assertEquals(Events.LOGOUT, events)
        assertFalse(ChatViewModel.isLogged())
        // With no one logged in, the user id falls back to the analytics id.
        assertEquals(Analytics.userId(), ChatViewModel.userId())
        // Once the sender is no longer the current user, the same message reloads as RECEIVED.
        assertEquals(ChatMessageType.RECEIVED, recent().first { it.key == sent.key }.chatMessageType)
    }

    @Test
    fun votesAndKeepsTheVoteThroughRealtimeUpdates() {
        load()
        vm.start()
        val poll = recent().first { it.chatMessageType == ChatMessageType.POLL }.poll!!

        // The vote result is a pair: a triple of poll id, option index and success flag, and the
        // updated list.
        val (result, list) = fresh(vm.liveDataVotePoll) { vm.votePoll(poll._id, 1) }
        assertEquals(Triple(poll._id, 1, true), result)
        assertEquals(1, list.first { it.poll?._id == poll._id }.poll?.indexVoted)

        val polls = watch(vm.liveDataPollsUpdate)
        // A second user votes option 0 straight through the repository, bypassing the ViewModel.
        RealTimeData.instance().pollRepository
            .votePoll(poll._id, 0, "user-erin", null, ChatServer.API_KEY, ChatServer.SITE_ID).blockingFirst()
        // Checked against the total read at load, so earlier votes don't matter: a poll loaded
        // with total 0 must reach 2 (ours plus Erin's), still show our vote on option 1, and count
        // one vote on option 0.
        await {
            polls()?.data?.first { it.poll?._id == poll._id }?.poll
                ?.let { it.total == poll.total!! + 2 && it.indexVoted == 1 && it.options!![0].total == 1 } == true
        }
    }

    @Test
    fun registersByNameAnonymouslyAndBySso() {
        load()
        vm.start()
        // No external user has been set yet, so SSO sign-in fails.
        vm.registerSso()
        assertEquals("Invalid User", vm.liveDataRegisterSso.value?.error?.message)
        assertEquals(Events.REGISTERED_SSO_FAILED, events)

        register { vm.registerUser("Dana") }
        assertEquals("Dana", ChatViewModel.currentUser()?.name)
        assertNotNull(ChatViewModel.currentUser()?._id)

        // With changedUser set, the result is awaited on liveDataChangeUser instead of
        // liveDataJoinUser, and the flag is cleared afterwards.
        vm.changedUser = true
        fresh(vm.liveDataChangeUser) { vm.registerAnonymous() }
        assertFalse(vm.changedUser)
        // The server gives an id only to users with a name, so the anonymous user has none and the
        // analytics id stands in.
        assertNull(ChatViewModel.currentUser()?._id)
        assertEquals(Analytics.userId(), ChatViewModel.userId())

        // SSO registers whichever external user was set last through the companion.
        ChatViewModel.externalUser(ExternalUser("sso-sam", "Sam"))
        fresh(vm.liveDataRegisterSso) { vm.registerSso() }
        assertEquals("Sam", ChatViewModel.currentUser()?.name)
    }

    @Test
    fun countsTheUsersOnline() {
        load()
        vm.start()
        // Joining anonymously first and then switching to Dana makes the count follow an updated
        // presence, not just an initial join.
        register { vm.registerAnonymous() }
        vm.changedUser = true
        fresh(vm.liveDataChangeUser) { vm.registerUser("Dana") }
        val users = watch(vm.liveDataUsersOnline)
        recent()
        // The count only covers sessions that are connected, so this waits until the ViewModel's
        // own session is counted.
        await { (users()?.data?.online ?: 0) >= 1 }
        val online = users()!!.data!!.online

        // A second session must both connect and join the channel before it counts; users are
        // counted once each, so user-zed adds exactly one.
        ChatServer.instance.connect("another-session")
        ChatServer.instance.join("another-session", "channel-live", "user-zed", false, "Zed", null)
        await { users()?.data?.online == online + 1 }
        // Disconnecting keeps this extra session out of later counts.
        ChatServer.instance.disconnect("another-session")
    }

    @Test
    fun heartsGoUpAndDownOnTheSocketApi() {
        load()
        vm.start()
        val channelHearts = watch(vm.liveDataRealtimeReactionsMessages)
        register { vm.registerAnonymous() }
        // This seeded message starts with no hearts, so its count goes from 0 to 1 and back to 0.
        val key = recent().first { it.message?.text == "Glad to be here." }.key
        await { channelHearts() != null }

        // Sending updates the passed list in place, which is why the next line reads
        // vm.chatMessageList.
        fresh(vm.liveDataSendReactions) { vm.sendReaction(key, vm.chatMessageList) }
        assertEquals(true to 1, vm.chatMessageList.first { it.key == key }.let { it.isWatchedReaction to it.totalReactions })
        // The channel feed reports this heart as a count of "1" on the item.
        await { channelHearts()?.data?.any { it.itemId == key && it.love == "1" } == true }
        val mine = fresh(vm.liveDataReactionsMessages) { vm.loadMyReactionsFromSocket(vm.chatMessageList) }
        assertEquals(true to 1, mine.first { it.key == key }.let { it.isWatchedReaction to it.totalReactions })

        fresh(vm.liveDataDeleteReactions) { vm.deleteReaction(key, vm.chatMessageList) }
        assertEquals(false to 0, vm.chatMessageList.first { it.key == key }.let { it.isWatchedReaction to it.totalReactions })
        await { channelHearts()?.data?.none { it.itemId == key } == true }
    }

    @Test
    fun heartsGoUpAndDownOnTheOlderApiAndTheMessagesOwnCountWins() {
        // The "classic" chat is seeded to use the older reaction API, so results arrive on
        // liveDataReactionsMessages and hearts are read back by reloading.
        load("classic")
        val list = fresh(vm.liveDataReactionsMessages) { vm.loadRecentMessages() }
        val glad = list.first { it.message?.text == "Glad to be here." }.key
        val kickOff = list.first { it.message?.text == "Kick-off soon" }.key

        listOf(glad, kickOff).forEach { key -> fresh(vm.liveDataSendReactions) { vm.sendReaction(key, vm.chatMessageList) } }
        var reloaded = fresh(vm.liveDataReactionsMessages) { vm.loadRecentMessages() }
        assertEquals(true to 1, reloaded.first { it.key == glad }.let { it.isWatchedReaction to it.totalReactions })
        // "Kick-off soon" is seeded with its own count of 3, and that count is shown instead of
        // our single heart; "Glad to be here." has no count of its own, so it shows our 1.
        assertEquals(true to 3, reloaded.first { it.key == kickOff }.let { it.isWatchedReaction to it.totalReactions })

        fresh(vm.liveDataDeleteReactions) { vm.deleteReaction(glad, vm.chatMessageList) }
        reloaded = fresh(vm.liveDataReactionsMessages) { vm.loadRecentMessages() }
        // Without a heart and with no count of its own, the total is null, not 0.
        assertEquals(false to null, reloaded.first { it.key == glad }.let { it.isWatchedReaction to it.totalReactions })
        // Takes back the heart on "Kick-off soon" so it doesn't stay on the shared server.
        fresh(vm.liveDataDeleteReactions) { vm.deleteReaction(kickOff, vm.chatMessageList) }
    }

    @Test
    fun questionAndAnswerRowsFollowTheFeatureFlags() {
        load()
        val cached = vm.cached!!
        val channel = cached.chatInfo!!.mainChannel!!
        // Turning off either the Q&A switch or the Q&A id alone is enough to hide Q&A rows.
        listOf(channel.copy(qnaIsEnabled = false), channel.copy(qnaId = "")).forEach {
            vm.cached = cached.copy(chatInfo = cached.chatInfo!!.copy(mainChannel = it))
            assertTrue(recent().none { message -> message.chatMessageType == ChatMessageType.QUESTION_ANSWER })
        }
        // Restores the loaded configuration to show that the rows come back.
        vm.cached = cached
        assertTrue(recent().any { it.chatMessageType == ChatMessageType.QUESTION_ANSWER })
    }

    private fun load(channel: String = "live") {
        // The channel is set on the companion and picks which seeded chat loadCached fetches.
        ChatViewModel.channel = channel
        fresh(vm.liveDataCached) { vm.loadCached() }
    }

    private fun register(register: () -> Unit) = fresh(vm.liveDataJoinUser) { register() }

    /**
     * Recent messages are awaited on the streaming LiveData, which is where the socket-API chat
     * posts them.
     */
    private fun recent(): List<ChatMessage> = fresh(vm.liveDataStreamingMessages) { vm.loadRecentMessages() }

    /** Watches [liveData] from now on: the last SUCCESS set in it, whatever order posted values land in. */
    private fun <T> watch(
        liveData: LiveData<ViewData<T>>,
        status: ViewData.Status = ViewData.Status.SUCCESS
    ): () -> ViewData<T>? {
        var success: ViewData<T>? = null
        // observeForever delivers the current value right away, and the observer is never removed,
        // so it keeps recording for the rest of the test.
        liveData.observeForever { if (it.status == status) success = it }
        // Discards the value delivered on registration, so only values set after this call count.
        success = null
        return { success }
    }

    /** Runs [action] and waits for a SUCCESS that it sets in [liveData]. */
    private fun <T> fresh(liveData: LiveData<ViewData<T>>, action: () -> Unit): T {
        // Watching starts before the action, so a result posted quickly isn't missed.
        val success = watch(liveData)
        action()
        await { success() != null }
        @Suppress("UNCHECKED_CAST")
        return success()!!.data as T
    }

    private fun postAsAnotherUser(text: String) {
        // Written straight through the repository under another user's id and name; blockingFirst
        // waits for the server's reply.
        RealTimeData.instance().chatRepository.sendMessage(
            "channel-live", ChatServer.SITE_ID, ChatServer.API_KEY, text, null, null, "Carla", "user-carla", null, false
        ).blockingFirst()
    }

    /**
     * Formats a timestamp as its calendar day in the default time zone, which is used to compare
     * header days with message days.
     */
    private fun day(time: Long) = SimpleDateFormat("MM/dd/yyyy").format(Date(time))
}

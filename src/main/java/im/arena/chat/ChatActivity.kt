/*
 * Hosts the chat screen. onCreate puts the write key and channel into ChatViewModel's companion
 * fields before the view model is fetched, shows a RecyclerView fed by ChatAdapter, and calls
 * loadCached. Only when that cached load succeeds does it call start, load recent messages and,
 * for a user not logged in, register anonymously. Each list the view model publishes replaces the
 * adapter's rows. Heart clicks on a row go back to the view model as a send or a delete.
 */
package im.arena.chat

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.arena.chat.adapter.ChatAdapter
import im.arena.chat.viewmodel.ChatViewModel
import im.arena.commons.ViewData
import im.arena.realtimedata.model.ChatMessage

/**
 * The chat screen. A host app opens it with the chat's write key and channel as extras
 * [EXTRA_WRITE_KEY] and [EXTRA_CHANNEL].
 */
class ChatActivity : ComponentActivity(), ChatAdapter.Listener {
    private lateinit var viewModel: ChatViewModel
    private val adapter = ChatAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, never null.
        ChatViewModel.writeKey = intent.getStringExtra(EXTRA_WRITE_KEY).orEmpty()
        ChatViewModel.channel = intent.getStringExtra(EXTRA_CHANNEL).orEmpty()
        viewModel = ViewModelProvider(this).get(ChatViewModel::class.java)
        setContentView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        })
        // LOADING and ERROR results of the cached load start nothing.
        viewModel.liveDataCached.observe(this) {
            if (it.status == ViewData.Status.SUCCESS) {
                viewModel.start()
                viewModel.loadRecentMessages()
                if (!ChatViewModel.isLogged()) viewModel.registerAnonymous()
            }
        }
        // Each of these carries a whole message list, so it replaces the rows rather than merging
        // into them.
        listOf(
            viewModel.liveDataStreamingMessages,
            viewModel.liveDataPollsUpdate,
            viewModel.liveDataReactionsMessages,
            viewModel.liveDataSendReactions,
            viewModel.liveDataDeleteReactions
        ).forEach { liveData -> liveData.observe(this) { show(it.data) } }
        // The vote result is a pair whose second value is the list.
        viewModel.liveDataVotePoll.observe(this) { show(it.data?.second) }
        // Once realtime reactions succeed, the user's own hearts are looked up for the view
        // model's full list.
        viewModel.liveDataRealtimeReactionsMessages.observe(this) {
            if (it.status == ViewData.Status.SUCCESS) viewModel.loadMyReactionsFromSocket(viewModel.chatMessageList)
        }
        viewModel.loadCached()
    }

    override fun onClickChat(view: View?, position: Int) {
        // The position indexes the adapter's filtered list. A stale position, such as one from
        // before a replacement, is ignored.
        val chatMessage = adapter.chatMessageList.getOrNull(position) ?: return
        // The icon adds the heart, the count (shown once the heart is there) takes it back.
        if (view?.id == R.id.view_holder_chat_question_and_answer_text_view_favorited) {
            viewModel.deleteReaction(chatMessage.key, viewModel.chatMessageList)
        } else {
            viewModel.sendReaction(chatMessage.key, viewModel.chatMessageList)
        }
    }

    override fun onDestroy() {
        viewModel.stop()
        super.onDestroy()
    }

    /**
     * A null list leaves the rows as they are.
     */
    private fun show(chatMessageList: List<ChatMessage>?) {
        chatMessageList?.let { adapter.chatMessageList = it }
    }

    companion object {
        const val EXTRA_WRITE_KEY = "im.arena.chat.WRITE_KEY"
        const val EXTRA_CHANNEL = "im.arena.chat.CHANNEL"
    }
}

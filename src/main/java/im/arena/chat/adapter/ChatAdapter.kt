/*
 * Shows the QUESTION_ANSWER messages of a chat list as rows, all of one holder type. Each holder
 * gets the Listener.
 */
package im.arena.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.arena.chat.databinding.ChatViewHolderQuestionAndAnswerBinding
import im.arena.chat.viewholder.ChatViewHolderQuestionAnswer
import im.arena.realtimedata.model.ChatMessage
import im.arena.realtimedata.model.ChatMessageType

/** Lists the question-and-answer rows of the chat. */
class ChatAdapter(private val listener: Listener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onClickChat(view: View?, position: Int)
    }

    /** The rows shown: the QUESTION_ANSWER messages of the list last given. */
    var chatMessageList: List<ChatMessage> = emptyList()
        set(value) {
            // Other types are dropped, so indexes differ from the given list. For example, [DATE,
            // QUESTION_ANSWER] gives one row at position 0.
            field = value.filter { it.chatMessageType == ChatMessageType.QUESTION_ANSWER }
            // Every assignment redraws all rows, even when nothing changed.
            notifyDataSetChanged()
        }

    override fun getItemCount() = chatMessageList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ChatViewHolderQuestionAnswer(
            ChatViewHolderQuestionAndAnswerBinding.inflate(LayoutInflater.from(parent.context), parent, false).root,
            listener
        )

    /**
     * onCreateViewHolder ignores viewType and always makes this holder type, so the cast holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder as ChatViewHolderQuestionAnswer).bind(chatMessageList[position])
}

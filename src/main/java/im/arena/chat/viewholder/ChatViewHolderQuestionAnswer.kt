/*
 * Binds a question-and-answer chat message into a recycler row: the question sender's photo and
 * name, the question text, the answer text with its sender and time, and either a favorite icon or
 * a reaction count. The constructor caches the views from the binding once and registers itself as
 * click handler on both favorite views. bind then runs for each message and recomputes every text,
 * visibility and margin, so a recycled row keeps nothing from its previous message. Clicks go to
 * the optional adapter listener along with the row's current adapter position.
 */
package im.arena.chat.viewholder

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import im.arena.chat.R
import im.arena.chat.adapter.ChatAdapter
import im.arena.chat.databinding.ChatViewHolderQuestionAndAnswerBinding
import im.arena.commons.formatByPattern
import im.arena.profile.Profile
import im.arena.realtimedata.model.ChatMessage
import java.util.Date

/**
 * With a null listener, clicks on the favorite views have no effect.
 */
internal class ChatViewHolderQuestionAnswer(
    itemView: View,
    private val listener: ChatAdapter.Listener?,
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    private val binding: ChatViewHolderQuestionAndAnswerBinding =
        ChatViewHolderQuestionAndAnswerBinding.bind(itemView)
    private val profile: Profile
    private val textViewUser: MaterialTextView
    private val textViewTitle: MaterialTextView
    private val textViewAnswer: MaterialTextView
    private val textViewQuestion: MaterialTextView
    private val imageViewFavorite: AppCompatImageView
    private val textViewFavorited: AppCompatTextView

    init {
        profile = binding.viewHolderChatQuestionAndAnswerImageViewProfile
        textViewUser = binding.viewHolderChatQuestionAndAnswerTextViewUser
        textViewTitle = binding.viewHolderChatQuestionAndAnswerTextViewTitle
        textViewAnswer = binding.viewHolderChatQuestionAndAnswerTextViewAnswer
        textViewQuestion = binding.viewHolderChatQuestionAndAnswerTextViewQuestion
        imageViewFavorite = binding.viewHolderChatQuestionAndAnswerImageViewFavorite
        imageViewFavorite.setOnClickListener(this)
        textViewFavorited = binding.viewHolderChatQuestionAndAnswerTextViewFavorited
        textViewFavorited.setOnClickListener(this)
    }

    fun bind(chatMessage: ChatMessage) {
        val image = chatMessage.question?.sender?.image
        profile
            .photo(image)
            .build()
        // The user line shows when the answer has a non-empty sender name or a non-zero creation
        // time; for example, a null name with createdAt 0 hides it.
        textViewUser.visibility = if (
            !chatMessage.question?.answer?.sender?.name.isNullOrEmpty() ||
            (chatMessage.question?.answer?.createdAt ?: 0L) != 0L
        ) View.VISIBLE else View.GONE
        // The text is filled even when the line is hidden, with a missing name as an empty string
        // and a missing time as Date(0) formatted to hours and minutes.
        textViewUser.text = textViewUser.context.getString(
            R.string.chat_view_holder_question_answer_text_view_user,
            chatMessage.question?.answer?.sender?.name.orEmpty(),
            Date(chatMessage.question?.answer?.createdAt ?: 0L).formatByPattern("HH:mm")
        )
        textViewTitle.text = chatMessage.question?.sender?.name
        textViewTitle.visibility =
            if (chatMessage.question?.sender?.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        textViewAnswer.text = chatMessage.question?.answer?.text
        textViewAnswer.visibility =
            if (chatMessage.question?.answer?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        textViewQuestion.text = chatMessage.question?.text
        textViewQuestion.visibility =
            if (chatMessage.question?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The favorite icon and the reaction count are mutually exclusive on isWatchedReaction.
        imageViewFavorite.visibility = if (chatMessage.isWatchedReaction) View.GONE else View.VISIBLE
        // The cast requires the icon's layout params to be MarginLayoutParams.
        val imageViewFavoriteParams = imageViewFavorite.layoutParams as ViewGroup.MarginLayoutParams
        // Only a non-empty message text adds the chat_spacings_ten right margin. The else branch
        // clears it so a recycled row does not keep the margin.
        if (!chatMessage.message?.text.isNullOrEmpty()) {
            val right =
                imageViewFavorite.context.resources.getDimensionPixelSize(R.dimen.chat_spacings_ten)
            imageViewFavoriteParams.setMargins(0, 0, right, 0)
        } else {
            imageViewFavoriteParams.setMargins(0, 0, 0, 0)
        }

        // The reaction total is shown as a plain integer, and is set even while the count view is
        // hidden.
        textViewFavorited.text = chatMessage.totalReactions.toString()
        textViewFavorited.visibility =
            if (chatMessage.isWatchedReaction) View.VISIBLE else View.GONE
        val textViewFavoritedParams = textViewFavorited.layoutParams as ViewGroup.MarginLayoutParams
        if (!chatMessage.message?.text.isNullOrEmpty()) {
            val right =
                textViewFavorited.context.resources.getDimensionPixelSize(R.dimen.chat_spacings_ten)
            textViewFavoritedParams.setMargins(0, 0, right, 0)
        } else {
            textViewFavoritedParams.setMargins(0, 0, 0, 0)
        }
    }

    override fun onClick(view: View?) {
        // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) if the holder is no longer bound
        // when clicked, and that value is passed on unchanged.
        listener?.onClickChat(view, bindingAdapterPosition)
    }
}

/*
 * Tests the question-and-answer row holder on a layout inflated anew for each test, since JUnit
 * makes a fresh instance per test, with no listener. The first test binds a full question with an
 * answer and a file photo, waits for the photo to load, then checks the user line, title, texts
 * and heart icon. The second checks that missing parts hide and that a watched reaction shows its
 * count instead of the icon. The third checks the binding's message when a required view is
 * missing.
 */
package im.arena.chat.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import im.arena.chat.R
import im.arena.chat.await
import im.arena.chat.databinding.ChatViewHolderQuestionAndAnswerBinding
import im.arena.realtimedata.model.Answer
import im.arena.realtimedata.model.ChatMessage
import im.arena.realtimedata.model.ChatMessageType
import im.arena.realtimedata.model.Question
import im.arena.realtimedata.model.Sender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatViewHolderQuestionAnswerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The FrameLayout supplies layout params; false keeps the row unattached, as a RecyclerView
     * expects.
     */
    private val binding = ChatViewHolderQuestionAndAnswerBinding.inflate(LayoutInflater.from(context), FrameLayout(context), false)
    private val holder = ChatViewHolderQuestionAnswer(binding.root, null)

    @Test
    fun showsQuestionAndAnswer() {
        // The expected user line formats this time with HH:mm in the default time zone and locale,
        // so the test holds in any zone.
        val answeredAt = 1_700_000_000_000L
        // Copies the placeholder image into a temp file, so the photo is a readable PNG at a file:
        // URI.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(File("src/main/res/drawable/chat_profile_placeholder.png").readBytes()) }
        holder.bind(ChatMessage(
            chatMessageType = ChatMessageType.QUESTION_ANSWER,
            question = Question("Who scores first?", Sender(name = "Bruno", image = photo.toURI().toString()), Answer("The home side.", Sender(name = "Host"), answeredAt))
        ))
        // Taken right after bind, before the looper runs, so it is whatever bind set
        // synchronously.
        val placeholder = binding.viewHolderChatQuestionAndAnswerImageViewProfile.drawable
        assertNotNull(placeholder)
        // An identity check: the loaded photo is a new drawable object, even though its pixels are
        // the placeholder's.
        await { binding.viewHolderChatQuestionAndAnswerImageViewProfile.drawable !== placeholder }

        // The user line joins the answerer's name and the answer time with a middle dot.
        assertEquals("Host · " + SimpleDateFormat("HH:mm").format(Date(answeredAt)), binding.viewHolderChatQuestionAndAnswerTextViewUser.text.toString())
        assertEquals("Bruno", binding.viewHolderChatQuestionAndAnswerTextViewTitle.text.toString())
        assertEquals("Who scores first?", binding.viewHolderChatQuestionAndAnswerTextViewQuestion.text.toString())
        assertEquals("The home side.", binding.viewHolderChatQuestionAndAnswerTextViewAnswer.text.toString())
        assertEquals(View.VISIBLE, binding.viewHolderChatQuestionAndAnswerImageViewFavorite.visibility)
        assertEquals(View.GONE, binding.viewHolderChatQuestionAndAnswerTextViewFavorited.visibility)
    }

    @Test
    fun hidesMissingPartsAndShowsTheCountOnceFavorited() {
        holder.bind(ChatMessage(
            chatMessageType = ChatMessageType.QUESTION_ANSWER,
            question = Question("Anyone?"),
            totalReactions = 2,
            isWatchedReaction = true
        ))

        // With no sender or answer, those lines hide. With isWatchedReaction true, the icon hides
        // and the count shows totalReactions, here 2.
        assertEquals(View.GONE, binding.viewHolderChatQuestionAndAnswerTextViewUser.visibility)
        assertEquals(View.GONE, binding.viewHolderChatQuestionAndAnswerTextViewTitle.visibility)
        assertEquals(View.VISIBLE, binding.viewHolderChatQuestionAndAnswerTextViewQuestion.visibility)
        assertEquals(View.GONE, binding.viewHolderChatQuestionAndAnswerTextViewAnswer.visibility)
        assertEquals(View.GONE, binding.viewHolderChatQuestionAndAnswerImageViewFavorite.visibility)
        assertEquals(View.VISIBLE, binding.viewHolderChatQuestionAndAnswerTextViewFavorited.visibility)
        assertEquals("2", binding.viewHolderChatQuestionAndAnswerTextViewFavorited.text.toString())
    }

    @Test
    fun bindNamesAMissingView() {
        // Removing the view from the shared root makes the binding's lookup fail on the next bind.
        val favorite = binding.viewHolderChatQuestionAndAnswerImageViewFavorite
        (favorite.parent as ViewGroup).removeView(favorite)

        // The generated bind throws NullPointerException rather than returning a binding with a
        // missing view.
        val error = assertThrows(NullPointerException::class.java) { ChatViewHolderQuestionAndAnswerBinding.bind(binding.root) }

        // getResourceName gives the package:type/entry form that the message carries.
        assertEquals(
            "Missing required view with ID: " + context.resources.getResourceName(R.id.view_holder_chat_question_and_answer_image_view_favorite),
            error.message
        )
    }
}

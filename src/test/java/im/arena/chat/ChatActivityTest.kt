/*
 * Opens the chat screen on ChatServer's WRITE_KEY chat, channel live. It checks the first row's
 * question, then that clicking the heart icon swaps it for a count one higher, and that clicking
 * the count brings the icon back.
 */
package im.arena.chat

import android.view.View
import android.widget.TextView
import im.arena.realtimedata.server.ChatServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    @Test
    fun showsTheQuestionAndAnswerRowsAndTogglesTheirHeart() {
        val screen = openChat(ChatServer.WRITE_KEY, "live")
        val activity = screen.get()
        await { activity.rows().isNotEmpty() }
        // Views are looked up anew each time because every list update rebinds the rows.
        val row = { activity.rows().first() }
        val question = { row().requireViewById<TextView>(R.id.view_holder_chat_question_and_answer_text_view_question) }
        val icon = { row().requireViewById<View>(R.id.view_holder_chat_question_and_answer_image_view_favorite) }
        val count = { row().requireViewById<TextView>(R.id.view_holder_chat_question_and_answer_text_view_favorited) }
        assertEquals("Who scores first?", question().text.toString())
        // A count that is empty or not a number starts from 0.
        val hearts = count().text.toString().toIntOrNull() ?: 0

        icon().performClick()
        await { count().visibility == View.VISIBLE && icon().visibility == View.GONE }
        assertEquals((hearts + 1).toString(), count().text.toString())

        count().performClick()
        await { icon().visibility == View.VISIBLE && count().visibility == View.GONE }
        screen.destroy()
    }
}

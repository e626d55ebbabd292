/*
 * Prints every row the chat screen lays out for ChatServer's WRITE_KEY chat, on the channel named
 * by the system property chat.channel, or live when it is unset. Each field prints as its text, or
 * "-" when hidden. The favorite line shows "icon" while the heart icon is visible, otherwise the
 * count.
 */
package im.arena.chat

import android.view.View
import android.widget.TextView
import im.arena.realtimedata.server.ChatServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README's start command: opens the chat screen under Robolectric, its host here, on a seeded chat
 * of the stand-in server (-Dchat.channel=live or classic) and prints each row it shows.
 */
@RunWith(RobolectricTestRunner::class)
class ChatExample {

    @Test
    fun printTheChat() {
        val screen = openChat(ChatServer.WRITE_KEY, System.getProperty("chat.channel", "live"))
        // Waits only until some row appears, so rows that arrive after that are not printed.
        await { screen.get().rows().isNotEmpty() }
        screen.get().rows().forEach { row ->
            fun text(id: Int) = row.requireViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text else "-" }
            val favorite = row.requireViewById<View>(R.id.view_holder_chat_question_and_answer_image_view_favorite)
            println("""
                |user:     ${text(R.id.view_holder_chat_question_and_answer_text_view_user)}
                |title:    ${text(R.id.view_holder_chat_question_and_answer_text_view_title)}
                |question: ${text(R.id.view_holder_chat_question_and_answer_text_view_question)}
                |answer:   ${text(R.id.view_holder_chat_question_and_answer_text_view_answer)}
                |favorite: ${if (favorite.visibility == View.VISIBLE) "icon" else text(R.id.view_holder_chat_question_and_answer_text_view_favorited)}
                |""".trimMargin())
        }
        screen.destroy()
    }
}

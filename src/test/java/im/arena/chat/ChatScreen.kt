/*
 * Test helpers. openChat builds ChatActivity with both extras and drives it through setup, up to
 * resumed and visible. rows lays out the screen's list so its children exist, then returns them.
 */
package im.arena.chat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Opens ChatActivity as a host app does, on a chat of the stand-in server. */
fun openChat(writeKey: String, channel: String): ActivityController<ChatActivity> =
    Robolectric.buildActivity(
        ChatActivity::class.java,
        Intent().putExtra(ChatActivity.EXTRA_WRITE_KEY, writeKey).putExtra(ChatActivity.EXTRA_CHANNEL, channel)
    ).setup()

/** The rows the screen shows, once it has laid them out on a phone-sized screen. */
fun ChatActivity.rows(): List<View> {
    // The activity's content holds the RecyclerView as its only child.
    val list = requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
    // A fixed 1080 by 1920 size, so only rows that fit that height become children and are
    // returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map(list::getChildAt)
}

/*
 * Image view for a profile picture. photo stores an address, and build shows the placeholder at
 * once, then reads and decodes the picture on an io thread and sets it on the main thread.
 */
package im.arena.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import im.arena.chat.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URL

/** A profile picture: shows the placeholder until the picture at the given address is loaded. */
class Profile @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {
    private var address: String? = null
    private var loading: Disposable? = null

    fun photo(address: String?): Profile = apply { this.address = address }

    /** Shows the placeholder, then loads the picture (file: or http: address) off the main thread. */
    fun build() {
        // Cancels the previous load so an older, slower one can't overwrite a newer picture.
        loading?.dispose()
        setImageResource(R.drawable.chat_profile_placeholder)
        // With no address the placeholder stays and no load starts.
        val address = address ?: return
        // decodeStream gives null for unreadable data, and Maybe.fromCallable then completes
        // empty, so nothing is set and the placeholder stays.
        loading = Maybe.fromCallable<Bitmap> { URL(address).openStream().use(BitmapFactory::decodeStream) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // A picture that can't be had leaves the placeholder.
            .subscribe(::setImageBitmap, {})
    }
}

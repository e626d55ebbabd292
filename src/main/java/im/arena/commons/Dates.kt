package im.arena.commons

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** This date in the given SimpleDateFormat pattern, in the default time zone and locale. */
fun Date.formatByPattern(pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(this)

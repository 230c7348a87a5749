package app.chat2

import app.chat.Message

class TimestampComparator : Comparator<Message?> {
    override fun compare(message1: Message?, message2: Message?): Int {
        // Arguments are swapped, so messages sort newest first by server time, and nulls sort
        // last.
        return compareValues(message2?.sortTime, message1?.sortTime)
    }

    /** A message the visitor sent has no server time (-1) in the store: its own (client) time places it. */
    private val Message.sortTime: Long get() = if (serverTime > 0) serverTime else clientTime
}

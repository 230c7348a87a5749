package app.chat2

import app.chat.Message as Message2

class TimestampComparator : Comparator<Message2?> {
    override fun compare(message1: Message2?, message2: Message2?): Int {
        // Arguments are swapped, so messages sort newest first by server time, and nulls sort
        // last.
        return compareValues(message2?.serverTime, message1?.serverTime)
    }
}

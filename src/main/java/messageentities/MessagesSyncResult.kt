package messageentities

/** The outcome of a message sync: whether the server holds more pages, and whether the whole history is now stored. */
data class MessagesSyncResult(val hasMore: Boolean, val isComplete: Boolean)

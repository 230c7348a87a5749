package app.chatholder

/** The chat screen's views under another name: they are holders.ChatViewHolder. */
typealias ChatItemViewHolder = holders.ChatViewHolder

package app.callbacks

/** The chat banner's listener under another name: it is listeners.ChatBannerListener. */
typealias ViewCallback = listeners.ChatBannerListener

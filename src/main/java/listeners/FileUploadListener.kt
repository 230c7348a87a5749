package listeners

/** The listener of a message's file under another name: it is FileClickListener. */
typealias FileUploadListener = FileClickListener

package requests

/** The end of a chat under another name: it is request.EndChatRequest. */
typealias ChatEndRequest = request.EndChatRequest

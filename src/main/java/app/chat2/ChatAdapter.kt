package app.chat2

/** The chat screen's name for the rows of a chat's messages, which the field rows know as their form store. */
typealias ChatAdapter = FormService

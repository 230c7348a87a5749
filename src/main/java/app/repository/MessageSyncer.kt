package app.repository

import chat.messages.data.MessagesRepositoryImpl

class MessageSyncer(private val repository: MessagesRepositoryImpl)

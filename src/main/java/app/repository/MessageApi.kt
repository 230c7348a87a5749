package app.repository

import chat.messages.data.MessagesRepositoryImpl

class MessageApi(private val repository: MessagesRepositoryImpl)

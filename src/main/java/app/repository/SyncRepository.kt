package app.repository

import chat.messages.data.MessagesRepositoryImpl

class SyncRepository(private val repository: MessagesRepositoryImpl)

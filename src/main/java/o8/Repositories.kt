/*
 * Fourteen classes each take a MessagesRepositoryImpl into a private constructor property and
 * declare no body. None of them reads that property, so each only keeps the repository it was
 * built with. They are not data classes, so two wrappers of the same repository are still unequal.
 */
package o8

import chat.messages.data.MessagesRepositoryImpl

// Wrappers of the messages repository that p8.MessagesUtil holds; none adds a call of its own.
class ChatListApi(private val repository: MessagesRepositoryImpl)
class ConversationSyncer(private val repository: MessagesRepositoryImpl)
class PresenceRepository(private val repository: MessagesRepositoryImpl)
class ThreadRepository(private val repository: MessagesRepositoryImpl)
class DraftRepository(private val repository: MessagesRepositoryImpl)
class FileRepository(private val repository: MessagesRepositoryImpl)
class NotificationRepository(private val repository: MessagesRepositoryImpl)
class ReadStatusRepository(private val repository: MessagesRepositoryImpl)
class AttachmentRepository(private val repository: MessagesRepositoryImpl)
class SearchRepository(private val repository: MessagesRepositoryImpl)
class TypingRepository(private val repository: MessagesRepositoryImpl)
class UserRepository(private val repository: MessagesRepositoryImpl)
class ReactionRepository(private val repository: MessagesRepositoryImpl)
class ContactSyncer(private val repository: MessagesRepositoryImpl)

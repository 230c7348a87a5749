/*
 * Returns a copy whose clientTime below 1 becomes serverTime, else itself.
 */
package chat.message

fun MessageEntity.clearInvalidTime(): MessageEntity {
    if (time.clientTime < 1L) {
        val modifiedTime = time.copy(clientTime = time.serverTime)
        return copy(time = modifiedTime)
    }
    return this
}

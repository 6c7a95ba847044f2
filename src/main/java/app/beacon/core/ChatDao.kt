/*
 * Suspend storage interface for chat messages: a Flow per rec, plus writes for adding, time-based
 * purging and sent or delivered marking.
 */
package app.beacon.core

import kotlinx.coroutines.flow.Flow

interface ChatDao {
    suspend fun add(m: ChatMessage)

    fun all(rec: String): Flow<List<ChatMessage>>

    suspend fun purge(before: Long)

    suspend fun dropUnsent(rec: String)

    suspend fun sent(uid: String, mid: String, at: Long)

    suspend fun delivered(mids: List<String>)

    suspend fun deliveredExcept(rec: String, pending: List<String>)
}

package kg.onlinetaxi.retrofit.objects

import java.util.Date

/**
 * The support chat; data may be absent when success is false.
 */
data class MessagesResponse(
    val success: Boolean = false,
    val data: List<Item>?
) {
    data class Item(
        val id: Long,
        val message: String?,
        val from_admin: Boolean,
        val read: Boolean,
        val created_at: Date?
    )
}

package kg.onlinetaxi.retrofit.objects

/**
 * data is the message as the server stored it, absent when success is false.
 */
data class MessageSentResponse(
    val success: Boolean = false,
    val data: MessagesResponse.Item?
)

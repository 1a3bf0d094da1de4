package kg.onlinetaxi.retrofit.objects

/**
 * message may be absent.
 */
data class SetSettlementResponse(
    val success: Boolean = false,
    val message: String?
)

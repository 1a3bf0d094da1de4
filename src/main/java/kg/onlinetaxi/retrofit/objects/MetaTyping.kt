package kg.onlinetaxi.retrofit.objects

/**
 * code is the address service's status and may be absent.
 */
data class MetaTyping(
    var code: Int?
)

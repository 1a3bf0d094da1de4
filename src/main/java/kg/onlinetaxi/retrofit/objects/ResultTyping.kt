package kg.onlinetaxi.retrofit.objects

/**
 * Both fields may be absent.
 */
data class ResultTyping(
    var items: List<AdmDiv>?,
    var total: Int?
)

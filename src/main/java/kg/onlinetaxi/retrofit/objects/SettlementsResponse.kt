package kg.onlinetaxi.retrofit.objects

/**
 * points is the JSON array of {lat, lon} that bounds the settlement, kept as a string.
 */
data class SettlementsResponse(
    val success: Boolean = false,
    val data: List<Item>?
) {
    data class Item(
        val id: Int,
        val title: String?,
        val points: String?
    )
}

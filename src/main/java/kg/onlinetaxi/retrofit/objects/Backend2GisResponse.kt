/*
 * The reply to address lookups and order-status queries: an optional data string and a success
 * flag.
 */
package kg.onlinetaxi.retrofit.objects

data class Backend2GisResponse(
    var data: String?,
    var success: Boolean?
)

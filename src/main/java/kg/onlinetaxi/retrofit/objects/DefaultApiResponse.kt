/*
 * The shared reply shape: success is false unless set, and message and error may be null.
 */
package kg.onlinetaxi.retrofit.objects

data class DefaultApiResponse(
    val success: Boolean = false,
    val message: String?,
    val error: String?
)

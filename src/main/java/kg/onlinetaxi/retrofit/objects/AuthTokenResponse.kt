/*
 * The register endpoint's reply: success is false unless set, and the token may be null.
 */
package kg.onlinetaxi.retrofit.objects

data class AuthTokenResponse (
    val success: Boolean = false,
    val auth_token: String?
)

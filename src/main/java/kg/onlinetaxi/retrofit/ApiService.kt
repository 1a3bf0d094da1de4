/*
 * Declares the backend endpoints the driver app uses through Retrofit. They cover login, chat with
 * clients and support, order status and receipt, registration, settlements, address lookup,
 * profile histories and the emergency alarm. Each method returns an unexecuted Call, which the
 * caller must execute or enqueue. Form-encoded methods send their @Field values as the request
 * body, and @Body methods send a JsonObject through the configured converter. The companion's
 * getURL exposes the base URL these relative paths resolve against.
 */
package kg.onlinetaxi.retrofit

import com.google.gson.JsonObject

import kg.onlinetaxi.retrofit.objects.AuthTokenResponse
import kg.onlinetaxi.retrofit.objects.Backend2GisResponse
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse
import kg.onlinetaxi.retrofit.objects.MessageSentResponse
import kg.onlinetaxi.retrofit.objects.MessagesResponse
import kg.onlinetaxi.retrofit.objects.SetSettlementResponse
import kg.onlinetaxi.retrofit.objects.SettlementsResponse
import kg.onlinetaxi.utils.ApiUrl

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.PartMap
import retrofit2.http.Query

interface ApiService {

    @POST("api/login")
    @FormUrlEncoded
    fun login(@Field("password") password: String, @Field("username") username: String): Call<DefaultApiResponse>

    @POST("api/v1/driver_client_messaging/message_client")
    @FormUrlEncoded
    fun sendClientMessage(@Field("message") msg: String, @Field("order_id") orderId: Int): Call<MessageSentResponse>

    @POST("api/v1/driver_client_messaging/set_read_driver")
    @FormUrlEncoded
    fun updateChatRead(@Field("message_id") msgId: Int, @Field("order_id") orderId: Int): Call<DefaultApiResponse>

    @POST("api/mobile/ordering/orders/i_received_order")
    @FormUrlEncoded
    fun iReceivedOrder(@Field("order_id") order_id: String): Call<DefaultApiResponse>

    @Multipart
    @POST("api/mobile/driver/registrations/register")
    fun register(@PartMap map: Map<String, @JvmSuppressWildcards RequestBody>): Call<AuthTokenResponse>

    /**
     * The Void result means only the HTTP status is used and any response body is thrown away.
     */
    @Headers("Content-Type: application/json", "accept: application/json")
    @POST("api/mobile/driver/registrations/verification_code")
    fun getVerificationCode(@Body json: JsonObject): Call<Void>

    /**
     * The bracketed name is sent as the literal form key, so a true value goes out as
     * driver[companion_driver]=true.
     */
    @PATCH("api/mobile/driver/registrations/update")
    @FormUrlEncoded
    fun updateDriverCompanion(@Field("driver[companion_driver]") companion_driver: Boolean): Call<DefaultApiResponse>

    @GET("api/mobile/driver/locations/settlements")
    fun getSettlements(): Call<SettlementsResponse>

    /**
     * The explicit headers mark the PUT body as JSON and ask for a JSON reply.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @PUT("api/mobile/driver/locations/set_settlement")
    fun setSettlement(@Body json: JsonObject): Call<SetSettlementResponse>

    @POST("api/mobile/ordering/orders/find_typing_address")
    fun findAddressTyping(@Body json: JsonObject): Call<Backend2GisResponse>

    @POST("api/mobile/ordering/orders/find_address")
    fun findAddressOnMap(@Body json: JsonObject): Call<Backend2GisResponse>

    /**
     * order_id goes in the query string, so "42" produces get_order_status?order_id=42.
     */
    @GET("api/mobile/ordering/orders/get_order_status")
    fun getOrderStatus(@Query("order_id") order_id: String): Call<Backend2GisResponse>

    @GET("api/mobile/v1/authentication/authentications/messages")
    fun getMessages(): Call<MessagesResponse>

    @POST("api/mobile/v1/authentication/authentications/send_message")
    @FormUrlEncoded
    fun sendMessage(@Field("message") message: String): Call<MessageSentResponse>

    @POST("api/mobile/v1/authentication/authentications/set_read")
    @FormUrlEncoded
    fun setRead(@Field("message_id") messageId: Int): Call<DefaultApiResponse>

    /** data: the driver's completed orders. */
    @GET("api/mobile/driver/profile/order_history")
    fun getOrderHistory(): Call<JsonObject>

    /** data: the driver's balance changes, with BalanceHistoryItem.Status codes. */
    @GET("api/mobile/driver/profile/balance_history")
    fun getBalanceHistory(): Call<JsonObject>

    /** data: the driver's events; the server counts them read once sent. */
    @GET("api/mobile/driver/profile/events")
    fun getEvents(): Call<JsonObject>

    /**
     * Like setSettlement, this sends the alarm payload as a JSON body and parses the reply as
     * DefaultApiResponse.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("api/mobile/driver/emergency/alarm")
    fun raiseAlarm(@Body json: JsonObject): Call<DefaultApiResponse>


    /**
     * The base URL is read from ApiUrl on every call and not cached here.
     */
    companion object {

        //for server url
        fun getURL(): String {
            return ApiUrl.Base_Url
        }
    }
}

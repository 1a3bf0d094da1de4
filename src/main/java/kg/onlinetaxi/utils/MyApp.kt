/*
 * Sets up process-wide services when the app starts: silent notification channels in
 * attachBaseContext, then the object database and a one-time wipe in onCreate, and a lazily built
 * Retrofit API client. Every HTTP call goes through one cached OkHttpClient whose interceptors, in
 * order, check connectivity, attach the stored auth token and clear the stored session on 401 or
 * 403. A sound queue is also kept here: addIntoPlayList appends raw resource ids, playMp prepares
 * the head asynchronously, and the MediaPlayer listeners wired in init start each clip and chain
 * to the next. isPreparing and mediaPlayer.isPlaying together keep a second clip from starting
 * over one that is still loading or playing.
 */
package kg.onlinetaxi.utils

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Build
import androidx.multidex.MultiDex
import com.facebook.FacebookSdk
import com.google.gson.GsonBuilder
import io.objectbox.BoxStore
import java.util.concurrent.TimeUnit
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.retrofit.ApiService
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit.InternetConnectionListener
import retrofit.NetworkConnectionInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MyApp : Application() {

    private val TAG = "TAXI-DRIVER-APP"
    /**
     * True from prepareAsync until the prepared listener starts playback; addIntoPlayList reads it
     * so that a clip still loading is not replaced.
     */
    var isPreparing = false
    /**
     * Stays unassigned if ObjectBox.init returns null, and any read then throws.
     */
    lateinit var boxStore: BoxStore
    var currentActivity: Activity? = null

    /**
     * One player is reused for every clip; playMp resets it before each new data source.
     */
    var mediaPlayer = MediaPlayer()
    /**
     * Receives onInternetUnavailable from the connectivity interceptor; while null, those events
     * go nowhere.
     */
    private var mInternetConnectionListener: InternetConnectionListener? = null
    /**
     * First-in, first-out queue of raw resource ids; playMp plays index 0 and removes it once
     * preparation has been requested.
     */
    private val playlist : ArrayList<Int> = ArrayList<Int>()
    val apiService: ApiService
        get() {
            // Built on first access and reused after that, so the base URL from ApiService.getURL
            // is read once per process.
            if(apiServiceInstance == null) {
                val url = ApiService.getURL()
                apiServiceInstance = provideRetrofit(url).create(ApiService::class.java)
            }
            return apiServiceInstance!!
        }

    /**
     * Cached by provideOkHttpClient so that repeated calls get the same client and interceptors.
     */
    private var client: OkHttpClient? = null
    private var apiServiceInstance: ApiService? = null


    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)
        FacebookSdk.sdkInitialize(applicationContext)

        // When init returns null, boxStore is left unassigned and the rest of onCreate still runs.
        ObjectBox.init(applicationContext)?.let { boxStore = it }

        val sp = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", Context.MODE_PRIVATE)
        // Any stored value other than -1 triggers the wipe. The value is reset to -1 first, so the
        // wipe runs once until something writes another value. Example: stored 5, so it is set to
        // -1 and the database files are deleted and reopened empty; the next launch reads -1 and
        // skips this block.
        if(sp.getInt("last_app_version", -1) != -1){ // проводим миграцию
            sp.edit().putInt("last_app_version", -1).apply()
            ObjectBox.deleteDatabase(applicationContext)
            // deleteDatabase has reopened the store: point this class's boxStore at it.
            boxStore = ObjectBox.boxStore
        }
    }

    /**
     * Runs before onCreate, once the base context is attached, which the getSystemService call
     * below needs.
     */
    protected override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each channel is created only when its id is missing, so later launches leave existing
        // channels as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // New approach from Android Oreo
            // Each channel needs a ID. This can be a simple string like here
            if(notificationManager.getNotificationChannel("high_importance_channel_id") == null){
                val notificationChannel = NotificationChannel("high_importance_channel_id", "High importance notifications", NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.setLightColor(Color.RED)
                // All three channels are silent and do not vibrate; they differ only in importance
                // and light colour.
                notificationChannel.setSound(null, null)
                notificationChannel.enableVibration(false)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            if(notificationManager.getNotificationChannel("importance_channel_id") == null) {
                val mNotificationChannel = NotificationChannel("importance_channel_id", "Default importance notifications", NotificationManager.IMPORTANCE_DEFAULT)
                mNotificationChannel.setLightColor(Color.YELLOW)
                mNotificationChannel.setSound(null, null)
                mNotificationChannel.enableVibration(false)
                notificationManager.createNotificationChannel(mNotificationChannel)
            }
            if(notificationManager.getNotificationChannel("low_importance_channel_id") == null) {
                val sNotificationChannel = NotificationChannel("low_importance_channel_id", "Low importance notifications", NotificationManager.IMPORTANCE_LOW)
                sNotificationChannel.setLightColor(Color.GREEN)
                sNotificationChannel.setSound(null, null)
                sNotificationChannel.enableVibration(false)
                notificationManager.createNotificationChannel(sNotificationChannel)
            }
        }

    }

    /**
     * Runs during construction, before attachBaseContext and onCreate; mediaPlayer is already
     * assigned because its declaration comes earlier in the class.
     */
    init {

        // Fires when prepareAsync finishes: playback starts and isPreparing clears, so a later
        // addIntoPlayList may start the queue again.
        mediaPlayer.setOnPreparedListener {
            it.start()

            isPreparing = false
        }
        // reset returns the player to idle before playMp sets the next data source; with an empty
        // queue the player just stays idle.
        mediaPlayer.setOnCompletionListener {
            it.reset()
            playMp()
        }
    }
    private fun provideRetrofit(url: String): Retrofit {
        // We need the GsonBuilder in order to parse dates with the pattern defined in Helper
        val gson = GsonBuilder()
            .setDateFormat(Helper.ymdTHmsSString)
            .create()

        return Retrofit.Builder()
            .baseUrl(url)
            .client(this.provideOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            // callbacks on the main thread, as Retrofit chooses on a device (off Dalvik it would not)
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .build()
    }
    /**
     * Reports only whether an active network is connected, not whether the server can be reached.
     */
    private fun isInternetAvailable(): Boolean{
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
    /**
     * Built once and cached in client. The three interceptors run in the order added for every
     * request, each 30-second timeout applies separately to connect, read and write.
     */
    private fun provideOkHttpClient(): OkHttpClient {
        if(client == null) {
            val builder = OkHttpClient.Builder()
            builder.run {
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(30, TimeUnit.SECONDS)
                writeTimeout(30, TimeUnit.SECONDS)
                // First interceptor: NetworkConnectionInterceptor asks isInternetAvailable below,
                // and onInternetUnavailable forwards to whichever listener is registered at that
                // moment.
                addInterceptor(object: NetworkConnectionInterceptor(){
                    override fun isInternetAvailable(): Boolean {
                        return this@MyApp.isInternetAvailable()
                    }

                    override fun onInternetUnavailable() {
                        if(mInternetConnectionListener != null){
                            mInternetConnectionListener?.onInternetUnavailable()
                        }
                    }
                })
                addInterceptor(object : okhttp3.Interceptor {
                    override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
                        val original = chain.request()
                        // Request customization: add request headers
                        var requestBuilder: okhttp3.Request.Builder? = null

                        // Read on every request, so a token newly saved to auth_prefs applies to
                        // the next call without rebuilding the client.
                        val sp = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

                        val accessToken = sp?.getString("auth_token", "")


                        // With no stored token the request passes through unchanged; otherwise the
                        // raw token is appended as an Authorization header, with no scheme prefix
                        // added here.
                        if(accessToken == ""){
                            requestBuilder = original.newBuilder()
                        }else{
                            requestBuilder = original.newBuilder()
                                .headers(original.headers().newBuilder().add("Authorization", accessToken!!).build())

                        }


                        return chain.proceed(requestBuilder!!.build())




                    }
                })


                // Third interceptor sees the response after the earlier ones. A 401 or 403 clears
                // all of auth_prefs, not just the token, and broadcasts session_expired for a
                // receiver to act on.
                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val response = chain.proceed(chain.request())

                        if(response.code() == 403 || response.code() == 401){ //if token was expired, lets force user to re-login
                            val sp = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                            sp.edit().clear().apply();

                            sendBroadcast(Intent("session_expired"))
                        }

                        // The response is still returned, so the original caller also receives the
                        // 401 or 403.
                        return response
                    }

                })

            }

            client = builder.build()
        }

        return client!!
    }
    /**
     * Only one listener is held; setting a new one replaces the previous one.
     */
    fun setInternetConnectionListener(listener: InternetConnectionListener) {
       mInternetConnectionListener = listener
    }

    fun removeInternetConnectionListener() {
        mInternetConnectionListener = null
    }

    /**
     * Appends, then starts playback only if the player is neither playing nor preparing; otherwise
     * the clip waits for the completion listener. Example: clip a is playing and the queue is
     * empty, add b, so the queue is [b] until a completes and playMp picks b up.
     */
    fun addIntoPlayList(resId: Int){

        playlist.add(resId)
        try {
            if(!mediaPlayer.isPlaying && !isPreparing){
                playMp()
            } }
        catch (e: Exception){
            e.printStackTrace()
        }




    }
    /**
     * Same as the single-id overload for several ids at once, kept in the given order.
     */
    fun addIntoPlayList(arrayPlaylist: ArrayList<Int>){
        playlist.addAll(arrayPlaylist)

        try {
            if(!mediaPlayer.isPlaying && !isPreparing){
                playMp()
            } }
        catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Does nothing on an empty queue. Otherwise it loads the head through a raw resource file
     * descriptor and prepares it asynchronously; playback itself starts in the prepared listener.
     */
    fun playMp(){
        if(playlist.isEmpty()){
            return
        }
        val afd = resources.openRawResourceFd(playlist[0])
        if (afd != null) {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(
                afd.fileDescriptor,
                afd.startOffset,
                afd.declaredLength
            )
            afd.close()
            mediaPlayer.prepareAsync()
            isPreparing = true
            // The head is removed only after prepareAsync is requested, so the entry stays queued
            // if openRawResourceFd or setDataSource throws.
            if(playlist.isNotEmpty()){
                playlist.removeAt(0)
            }

        }

    }

    companion object {
        const val LOG_TAG = "GDKJSLAKJCSAJCHA"
    }
}

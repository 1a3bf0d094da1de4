/*
 * Shows a taxi driver's profile screen: balance, rating, name, board number, phone, three document
 * photos and tariffs, reloaded from the server by getDriverInfo on every onResume. A photo change
 * starts in a click handler, may pass through a storage-permission request, goes through the image
 * cropper and onActivityResult, and ends in one of three upload tasks; a successful upload clears
 * the matching required flag in auth_prefs and calls refresh again. A broadcast receiver, live
 * between onStart and onStop, and the options menu share setBadge, which adds unread events from
 * preferences to unread messages in ObjectBox. The companion-order dialog sends the driver's
 * choice to the server through Retrofit and, once the server accepts it, writes
 * FILTER_ORDERS_TO_MY_POINT into appPrefs and closes the screen. onResume hides that feature and
 * wipes its filter keys whenever USE_FEATURE_ORDER_TO_MY_POINT is off.
 */
package kg.onlinetaxi.main.driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

import io.objectbox.Box

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kg.onlinetaxi.R
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Message_
import kg.onlinetaxi.db.Tariff
import kg.onlinetaxi.db.Tariff_
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DriverInfoActivity : MyAppCompatActivity() {

    /**
     * Views bound in onCreate and filled by getDriverInfo.onPostExecute; the later !! reads rely
     * on onCreate having run first.
     */
    private var balanceText: TextView? = null
    private var ratingText: TextView? = null
    private var driverFIOText: TextView? = null
    private var boardText: TextView? = null
    private var phoneText: TextView? = null
    private var accountNumberText: TextView? = null
    private var imgDriverCar: ImageView? = null
    private var imgDriverId: ImageView? = null
    private var imgTechPasp: ImageView? = null
    private var btnHistory: Button? = null
    private var btnExit: Button? = null
    /**
     * Badge inside the event menu item's action view; it stays null until onCreateOptionsMenu
     * runs, and setBadge does nothing while it is null.
     */
    private var textEventCount: TextView? = null
    /**
     * Box of chat messages opened in onCreate; setBadge counts its rows whose read flag is false.
     */
    private var messageBox: Box<Message>? = null

    /**
     * Content URI of the last cropped car photo, stored by onActivityResult just before
     * uploadCarImage starts; the task reads this field on its background thread rather than taking
     * a parameter.
     */
    private var mCropCarImageUri: Uri? = null
    /**
     * Cropped ID photo URI, set by onActivityResult for request code 38 and read by uploadIdImage.
     */
    private var mCropIdImageUri: Uri? = null
    /**
     * Cropped tp photo URI, set by onActivityResult for request code 39 and read by uploadTPImage.
     */
    private var mCropTPImageUri: Uri? = null
    /**
     * Supplies auth_token for the Authorization header and the three *_photo_required flags that
     * decide whether a photo tap does anything.
     */
    private var mAuthPrefs: SharedPreferences? = null
    private var cityPrefs: SharedPreferences? = null
    /**
     * A RESULT_OK reply with this request code makes onActivityResult rerun onResume.
     */
    private val CHOOSE_ADDRESS_CODE = 4231

    /**
     * Holds USE_FEATURE_ORDER_TO_MY_POINT and the FILTER_ORDERS_TO_MY_POINT keys read and written
     * by onResume and the companion methods.
     */
    private lateinit var appPrefs: SharedPreferences
    private lateinit var statusPrefs: SharedPreferences

    private val mIntentFilter = IntentFilter("new_message")
    /**
     * Registered only between onStart and onStop, so messages that arrive while the screen is
     * stopped are caught by the setBadge call in onResume instead.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) {
                return
            }
            if (intent.action == "new_message") {
                //refresh state
                setBadge()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE)
        mAuthPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        appPrefs = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", Context.MODE_PRIVATE)
        statusPrefs = getSharedPreferences("status_prefs", Context.MODE_PRIVATE)

        // Opened before any setBadge call can happen, since onCreateOptionsMenu and onResume both
        // come after onCreate; setBadge's !! depends on this.
        messageBox = (application as MyApp).boxStore.boxFor(Message::class.java)

        setContentView(R.layout.activity_driver_info)

        // The !! throws if the theme provides no action bar; the empty title leaves only the Up
        // arrow visible.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = ""

        balanceText = findViewById(R.id.balance)
        ratingText = findViewById(R.id.rating)
        driverFIOText = findViewById(R.id.driver_fio)
        boardText = findViewById(R.id.yourBortNumTV)
        phoneText = findViewById(R.id.yourPhoneTV)
        accountNumberText = findViewById(R.id.yourAccountNumber)
        imgDriverCar = findViewById(kg.onlinetaxi.alfakyzylkyia.R.id.img_car)
        imgDriverId = findViewById(kg.onlinetaxi.alfakyzylkyia.R.id.img_id)
        imgTechPasp = findViewById(kg.onlinetaxi.alfakyzylkyia.R.id.img_teh_pasp)
        btnExit = findViewById(R.id.button_exit_app)
        // The version string is placed into an HTML-formatted resource, which getSpannedText turns
        // into styled text.
        var msgText = getString(R.string.app_version_update_txt, getString(R.string.full_version))
        findViewById<TextView>(R.id.versionInfo).text = getSpannedText(msgText)

        findViewById<TextView>(R.id.versionInfo).setOnClickListener {
            try {
                // ActivityNotFoundException is swallowed, so on a device with no handler for the
                // store link the tap simply does nothing.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "kg.onlinetaxi.alfakyzylkyia")))
            } catch (e: ActivityNotFoundException) {                 //if market app is not installed
            }
        }

        // Closing the shift always asks for confirmation first.
        btnExit!!.setOnClickListener {
            MaterialDialog(mContext).show {
                // The confirming ДА sits in the negative-button slot: it returns RESULT_OK with
                // the launching intent to the caller and finishes. НЕТ, in the positive slot, only
                // dismisses the dialog.
                negativeButton(text = "ДА") {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                title(text = "Закрытие смены")
                message(text = "Вы действительно хотите закрыть смену?")
                positiveButton(text = "НЕТ")
            }
        }
    }

    private fun getSpannedText(text: String): Spanned {
        // The two-argument Html.fromHtml exists from API 24 (N); older devices fall back to the
        // one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            // noinspection deprecation
            Html.fromHtml(text)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_driver, menu)

        // The event item uses a custom action view, so the badge TextView is looked up inside it
        // and filled at once.
        val item = menu.findItem(R.id.action_event)
        item.actionView.run {
            textEventCount = this.findViewById(R.id.count_badge)
        }
        setBadge()

        // Taps on a custom action view do not reach onOptionsItemSelected by themselves, so the
        // click is forwarded to it to open the chat like a normal item.
        item.actionView.setOnClickListener { onOptionsItemSelected(item) }
        return true
    }

    override fun onResume() {
        super.onResume()
        // The receiver is off while stopped, so the count is redone here to include messages that
        // arrived meanwhile.
        setBadge()
        // Reloads the profile each time the screen becomes visible, including returns from the
        // cropper, settings and chat.
        refresh()
        val companionOrderFeatureContainer = findViewById<LinearLayout>(R.id.companionOrderFeatureContainer)
        companionOrderFeatureContainer.visibility = View.GONE

        // With the feature off, the container stays hidden and every stored filter key is removed,
        // so a filter set while the feature was on cannot keep applying. commit() writes
        // synchronously before the method goes on.
        if ( appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) {
            companionOrderFeatureContainer.visibility = View.VISIBLE
        } else {
            appPrefs.edit()
                .remove("FILTER_ORDERS_TO_MY_POINT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                .commit()
        }
    }

    private fun setBadge() {
        val prefs = getSharedPreferences("events", Context.MODE_PRIVATE)
        // Does nothing until the menu has been inflated.
        if (textEventCount != null) {
            val unreaded = prefs.getInt("unread_events_count", 0)
            val countNewDriverMessage: Int = messageBox!!.query().equal(Message_.read, false).build()
                    .count().toInt()
            // Example: 70 unread events and 40 unread messages give 110, capped at 99; a total of
            // zero hides the badge instead of showing 0.
            val unreadedTotal = Math.min(unreaded + countNewDriverMessage, 99)
            textEventCount!!.text = unreadedTotal.toString()
            if (unreadedTotal == 0) {
                textEventCount!!.visibility = View.GONE
            } else {
                textEventCount!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Errors from registering are swallowed; paired with onStop, the receiver is active
            // only while the activity is started.
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration failed in onStart; the catch lets onStop finish normally.
            unregisterReceiver(mMessageReceiver)
        } catch (e: Exception) {
        }

        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(mContext, SettingsActivity::class.java))
                return true
            }
            // This item opens the app's store page; it does not reload the profile data.
            R.id.action_refresh -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=kg.onlinetaxi.alfakyzylkyia")))
                } catch (e: ActivityNotFoundException) {                 //if market app is not installed
                }
                return true
            }
            R.id.action_event -> {
                startActivity(Intent(mContext, TSChatActivity::class.java))
                return true
            }
            android.R.id.home -> {
                // The Up arrow finishes without setting a result, unlike the shift-closing
                // confirmation.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun refresh() {
        // AsyncTask instances can run only once, so every call creates a new getDriverInfo. When
        // offline, only an alert is shown and the views keep their previous values.
        if (HF.isOnline(mContext)) {
            getDriverInfo().execute()
        } else {
            val alertDialog = AlertDialog.Builder(mContext)
            alertDialog.setMessage("Пожалуйста, проверьте интернет-соединение.")
            alertDialog.setPositiveButton("Ok ", null)
            alertDialog.create().show()
        }
    }

    fun clickOrderHistory(view: View?) {
        startActivity(Intent(mContext, HistoryActivity::class.java))
    }

    fun clickTechSupport(view: View?) {
        startActivity(Intent(mContext, TechSupportActivity::class.java))
    }

    fun clickBalanceHistory(view: View?) {
        startActivity(Intent(mContext, BalanceHistoryActivity::class.java))
    }

    /**
     * Does nothing unless car_photo_required is set, and a successful upload clears it. With
     * storage access, it launches the cropper at 14:8, resized to fit within 1000x1000 (a
     * 2800x1600 crop becomes about 1000x571), and waits for request code 37. Without access, it
     * requests HF.PERMISSIONS with code 100, and a full grant calls this method again; the View
     * parameter is unused, so that retry passes null.
     */
    fun clickCarPhoto(view: View?) {
        if (mAuthPrefs!!.getBoolean("car_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                val cropActivityAction = CropImage.activity()
                        .setAllowFlipping(false)
                        .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                        .setAspectRatio(14, 8)
                        .setActivityMenuIconColor(Color.BLACK)
                        .setActivityTitle(getString(R.string.car_photo))
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                startActivityForResult(cropActivityAction.getIntent(mContext), 37)
            } else {                // permission error - request permissions
                ActivityCompat.requestPermissions(this,
                        HF.PERMISSIONS,
                        100)
            }
        }
    }

    /**
     * Same flow as clickCarPhoto, gated by id_photo_required, cropping at 13:8, with request code
     * 38 and permission code 101.
     */
    fun clickIdPhoto(view: View?) {
        if (mAuthPrefs!!.getBoolean("id_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                val cropActivityAction = CropImage.activity()
                        .setAllowFlipping(false)
                        .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                        .setAspectRatio(13, 8)
                        .setActivityMenuIconColor(Color.BLACK)
                        .setActivityTitle(getString(R.string.id_photo))
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                startActivityForResult(cropActivityAction.getIntent(mContext), 38)
            } else {                // permission error - request permissions
                ActivityCompat.requestPermissions(this,
                        HF.PERMISSIONS,
                        101)
            }
        }
    }

    /**
     * Check if we have write permission
     */
    private fun hasWriteStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {            //for android 10+ - true
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * Same flow as clickCarPhoto, gated by tp_photo_required, cropping square at 1:1, with request
     * code 39 and permission code 102.
     */
    fun clickTehPasp(view: View?) {
        if (mAuthPrefs!!.getBoolean("tp_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                val cropActivityAction = CropImage.activity()
                        .setAllowFlipping(false)
                        .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                        .setAspectRatio(1, 1)
                        .setActivityMenuIconColor(Color.BLACK)
                        .setActivityTitle(getString(R.string.tp_photo))
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                startActivityForResult(cropActivityAction.getIntent(mContext), 39)
            } else {                // permission error - request permissions
                ActivityCompat.requestPermissions(this,
                        HF.PERMISSIONS,
                        102)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Codes 37, 38 and 39 match the three crop launches. For each, RESULT_OK with a non-null
        // content URI stores the URI and starts the matching upload, the library's error code
        // shows its error text, and a cancel does nothing.
        if (requestCode == 37) {            // car photo
            // handle result of CropImageActivity
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = CropImage.getActivityResult(data)?.uriContent
                if (resultUri != null) {
                    mCropCarImageUri = resultUri
                    // The field is set before execute because the upload task reads it, not a
                    // parameter.
                    uploadCarImage().execute()
                    HF.showToast(mContext, R.string.updating_car_photo)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, result?.error.toString())
            }
        } else if (requestCode == 38) {            // id photo
            // handle result of CropImageActivity
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                mCropIdImageUri = CropImage.getActivityResult(data)?.uriContent
                if (mCropIdImageUri != null) {
                    uploadIdImage().execute()
                    HF.showToast(mContext, R.string.updating_id_photo)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, result?.error.toString())
            }
        } else if (requestCode == 39) {            // tp photo
            // handle result of CropImageActivity
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                mCropTPImageUri = CropImage.getActivityResult(data)?.uriContent
                val resultUri = CropImage.getActivityResult(data)?.uriContent
                if (resultUri != null) {
                    mCropTPImageUri = resultUri
                    uploadTPImage().execute()
                    HF.showToast(mContext, R.string.updating_tp_photo)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, result?.error.toString())
            }
        } else if (requestCode == CHOOSE_ADDRESS_CODE && resultCode == Activity.RESULT_OK) {
            onResume()
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each code retries its photo tap only when every requested permission was granted.
        // Example: [GRANTED, DENIED] leaves cnt at 0; an empty array, which the system passes when
        // the request is cancelled, gives 0; [GRANTED, GRANTED] gives 1 and calls the tap handler
        // again.
        when (requestCode) {
            100 -> {
                val cntGranted = if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    var cnt = 1
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) cnt = 0
                    }
                    cnt
                } else {
                    0
                }
                if (cntGranted != 0)
                    clickCarPhoto(null)
            }
            101 -> {
                val cntGranted = if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    var cnt = 1
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) cnt = 0
                    }
                    cnt
                } else {
                    0
                }
                if (cntGranted != 0)
                    clickIdPhoto(null)
            }
            102 -> {
                val cntGranted = if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    var cnt = 1
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) cnt = 0
                    }
                    cnt
                } else {
                    0
                }
                if (cntGranted != 0)
                    clickTehPasp(null)
            }
        }
    }

    /**
     * Removes the filter flag and its three location keys synchronously, then closes the screen.
     * httpSetCompanion calls it once the server accepts the standard-taxi choice.
     */
    fun disableCompanionFeature(view: View?) {
        appPrefs.edit()
            .remove("FILTER_ORDERS_TO_MY_POINT")
            .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
            .remove("FILTER_ORDERS_TO_MY_POINT_LON")
            .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
            .commit()
        finish()
    }

    /**
     * Sets only the flag; the LAT, LON and TITLE keys keep whatever values they had. The screen
     * closes right after.
     */
    fun enableCompanionFeature(view: View?) {
        appPrefs.edit()
            .putBoolean("FILTER_ORDERS_TO_MY_POINT", true)
            .commit()
        finish()
    }

    fun showDialogCompanionDriverSettings(view: View) {
        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adb = AlertDialog.Builder(mContext)
        val addView = mInflater.inflate(R.layout.choose_driver_companion_dialog, null)
        val standardTaxiCB = addView.findViewById<CheckBox>(kg.onlinetaxi.alfakyzylkyia.R.id.standard_taxi_cb)
        val companionTaxiCB = addView.findViewById<CheckBox>(kg.onlinetaxi.alfakyzylkyia.R.id.orders_to_point_b_cb)

        // Both boxes reflect the stored flag and are set before any listener is attached, so these
        // initial values trigger no request.
        standardTaxiCB.isChecked = !appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)
        companionTaxiCB.isChecked = appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)

        // Declared before the listeners so they can capture it; it is assigned after create,
        // before any tap can arrive.
        var alertDialog: AlertDialog? = null
        // Any toggle closes the dialog, but only a box that becomes checked sends a request, so
        // unchecking the current choice just closes it. The boxes are not made mutually exclusive
        // here.
        standardTaxiCB.setOnCheckedChangeListener { buttonView, isChecked ->
            alertDialog?.dismiss()
            if (isChecked) {    //change companion flag
                httpSetCompanion(false)
            }
        }
        companionTaxiCB.setOnCheckedChangeListener { buttonView, isChecked ->
            alertDialog?.dismiss()
            if (isChecked) {    //change companion flag
                httpSetCompanion(true)
            }
        }
        adb.setView(addView)
        adb.setPositiveButton(R.string.close, null) //cancel
        alertDialog = adb.create()
        alertDialog!!.show()
    }

    fun httpSetCompanion(companionDriver: Boolean) {
        // A progress dialog stays up until Retrofit reports back through one of the callbacks
        // below.
        val call: Call<DefaultApiResponse> = (getApplication() as MyApp).apiService.updateDriverCompanion(companionDriver)
        showProgressDialog()
        call.enqueue(object : Callback<DefaultApiResponse> {
            // Retrofit calls onResponse for any HTTP reply, error statuses included. The local
            // flag therefore follows the choice only when the server took it, and finish() closes
            // this screen; an error status only shows the error.
            override fun onResponse(call: Call<DefaultApiResponse>, response: Response<DefaultApiResponse>) {
                dismissProgressDialog()
                if (!response.isSuccessful)
                    HF.showToast(mContext, "Произошла ошибка! Попробуйте позже. ")
                else if(companionDriver)
                    enableCompanionFeature(null)
                else
                    disableCompanionFeature(null)
                HF.showDebugToast(mContext, "onResponse(Call<DefaultApiResponse> call" + response.body())
            }

            // On a network or conversion failure the local flag stays unchanged and the screen
            // stays open; the message goes only to HF.showDebugToast.
            override fun onFailure(call: Call<DefaultApiResponse>, t: Throwable) {
                dismissProgressDialog()
                HF.showDebugToast(mContext, t.message)
            }
        })
    }

    /**
     * Fetches the driver profile from CHECK_BALANCE_API on a background thread and fills the views
     * in onPostExecute.
     */
    internal inner class getDriverInfo : AsyncTask<String, String, String>() {

        /**
         * Assigned in doInBackground and disconnected in its finally block.
         */
        lateinit var httpURLConnection: HttpURLConnection

        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun doInBackground(vararg params: String): String {
            val result = StringBuilder()
            // A missing token sends an empty Authorization value.
            val auth_token = mAuthPrefs?.getString("auth_token", "")
            try {
                val url = URL(ApiUrl.CHECK_BALANCE_API)
                httpURLConnection = url.openConnection() as HttpURLConnection
                httpURLConnection.setRequestProperty("Authorization", auth_token)
                // getResponseCode sends the request and blocks until the status line arrives.
                val responseCode = httpURLConnection.getResponseCode()
                Log.d("rcode", responseCode.toString())
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = httpURLConnection.getInputStream()
                    val resultReader = InputStreamReader(inputStream)
                    val reader = BufferedReader(resultReader)
                    var line: String? = null
                    // Lines are joined without separators; the JSON parser does not need them.
                    while (reader.readLine().also { line = it } != null) {
                        result.append(line)
                    }
                    reader.close()

                    return result.toString()
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else {
                    // Other statuses return the error body, so a server reply with success false
                    // reaches the toast branch in onPostExecute.
                    val errorStream = httpURLConnection.getErrorStream()
                    val resultReader = InputStreamReader(errorStream)
                    val reader = BufferedReader(resultReader)
                    var line: String? = null
                    while (reader.readLine().also { line = it } != null) {
                        result.append(line)
                    }
                    reader.close()
                    return result.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return result.toString()
            } finally {
                httpURLConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // Skips all UI work once the activity is finishing.
            if (isFinishing()) {
                return
            }

            dismissProgressDialog()

            try {
                // Unparseable text or a missing success key throws JSONException, which ends in
                // the catch's toast.
                val json = JSONObject(result)
                // The tariff layout must exist and is emptied before rows are added, so repeated
                // refreshes (every onResume and after each upload) do not stack duplicate rows.
                if (json.getBoolean("success") && findViewById<LinearLayout>(R.id.my_tariffs_layout) != null) {
                    findViewById<LinearLayout>(R.id.my_tariffs_layout).removeAllViews()
                    
                    val board = json.getString("board")
                    val phone = json.getString("telephone")
                    val balance = json.getString("balance")
                    // Only rating may be null; board, telephone, balance and driver_name are
                    // required, and getString throws if any of them is absent.
                    val rating = if (!json.isNull("rating")) json.getString("rating") else ""
                    val carImageUrl = if (json.isNull("car_image_url")) {
                        ""
                    } else {
                        val tempCarImageUrl = json.getString("car_image_url")
                        // an image URL containing missing.png is not shown
                        if (!tempCarImageUrl.contains("missing.png")) json.getString("car_image_url") else ""
                    }


                    val idImageUrl = if (json.isNull("id_image_url")) {
                        ""
                    } else {
                        val tempIdImageUrl = json.getString("id_image_url")
                        // an image URL containing missing.png is not shown
                        if (!tempIdImageUrl.contains("missing.png")) json.getString("id_image_url") else ""
                    }

                    val tPImageUrl = if (json.isNull("tp_image_url")) {
                        ""
                    } else {
                        val tempTPImageUrl = json.getString("tp_image_url")
                        // an image URL containing missing.png is not shown
                        if (!tempTPImageUrl.contains("missing.png")) json.getString("tp_image_url") else ""
                    }


                    val driverFIO = json.getString("driver_name")
                    // Example: a balance of "150.5" shows as "150.5 Сом". The account-number view
                    // is filled with the same phone value.
                    balanceText!!.text = "$balance Сом"
                    ratingText!!.text = rating
                    driverFIOText!!.text = driverFIO
                    phoneText!!.text = phone
                    accountNumberText!!.text = phone
                    boardText!!.text = board


                    // Each image path is appended to ApiUrl.Base_Url. The placeholder shows while
                    // loading, and the error drawable shows if the load fails, including for a
                    // path emptied above.
                    Glide.with(mContext)
                            .load(ApiUrl.Base_Url + carImageUrl)
                            .placeholder(R.drawable.car_placeholder_text)
                            .error(R.drawable.car_placeholder_text)
                            .into(imgDriverCar!!)

                    Glide.with(mContext)
                            .load(ApiUrl.Base_Url + idImageUrl)
                            .placeholder(R.drawable.id_card_text)
                            .error(R.drawable.id_card_text)
                            .into(imgDriverId!!)


                    Glide.with(mContext)
                            .load(ApiUrl.Base_Url + tPImageUrl)
                            .placeholder(R.drawable.teh_pasp_text)
                            .error(R.drawable.teh_pasp_text)
                            .into(imgTechPasp!!)

                    // A null or 0 tariff_id skips the whole tariff section, including the
                    // all_driver list below.
                    val tariffId = if (!json.isNull("tariff_id")) json.getInt("tariff_id") else 0
                    if (tariffId != 0) {
                        val boxStore = (application as MyApp).boxStore


                        val tariffBox = boxStore.boxFor(Tariff::class.java)
                        val allTariffs = tariffBox.all
                        // Logs the number of stored tariffs; nothing else uses allTariffs.
                        Log.e(MyApp.LOG_TAG, "allTariffs count: " + allTariffs.size)

                        // Looks up the locally stored tariff whose siteId equals the server's id;
                        // the first match's title is shown and the region row made visible. With
                        // no match, both stay as the layout left them.
                        val tariffs = tariffBox.query().equal(Tariff_.siteId, tariffId.toLong()).build().find()
                        if (tariffs.size > 0) {
                            val tariff = tariffs[0]

                            findViewById<TextView>(R.id.tariff_text).text = tariff.title
                            findViewById<LinearLayout>(R.id.region_layout).visibility = View.VISIBLE
                        }
                        // Each stored tariff with all_driver set gets one centred 16sp row.
                        // Example: title Standard, initial_price 80.9 and per_km_price 15.5 give
                        // "Standard 80 / 15", because toInt truncates.
                        val allDriverTariffs = tariffBox.query().equal(Tariff_.all_driver, true).build().find()
                        for (tariff in allDriverTariffs) {
                            val tariffsText = TextView(mContext)

                            tariffsText.setTextColor(resources.getColor(R.color.black))
                            tariffsText.setGravity(Gravity.CENTER)
                            tariffsText.layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                            tariffsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                            tariffsText.text = tariff.title + " " + tariff.initial_price.toInt() + " / " + tariff.per_km_price.toInt()

                            findViewById<LinearLayout>(R.id.my_tariffs_layout).addView(tariffsText)

                        }
                    }
                } else {
                    Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class uploadCarImage : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String {

            val client = OkHttpClient()
            // The whole image is read into memory, decoded and re-encoded as JPEG at quality 70.
            // toByteArray copies the bytes out inside use, before the stream closes.
            var requestBody = ByteArrayOutputStream().use { os ->
                val imageBytes = contentResolver.openInputStream(mCropCarImageUri!!)!!.use { inputStream -> inputStream.readBytes() }
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size).compress(Bitmap.CompressFormat.JPEG, 70, os)
                // The part is named driver[car], and its file name is the last segment of the URI
                // path.
                MultipartBody.Builder()
                    .addFormDataPart("driver[car]", File(mCropCarImageUri!!.path).name,
                        RequestBody.create(MediaType.parse("image/jpeg"), os
                            .toByteArray())).build()
            }
    
            // The !! needs mAuthPrefs, which onCreate sets; the stored token goes into the
            // Authorization header.
            val request = Request.Builder()
                    .addHeader("Authorization", mAuthPrefs?.getString("auth_token", "")!!)
                    .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                    .patch(requestBody)
                    .build()

            var myResponse: okhttp3.Response? = null
            try {
                // execute blocks this background thread until the reply arrives.
                myResponse = client.newCall(request).execute()
                if (myResponse != null && myResponse.isSuccessful) {
                    return myResponse.body()!!.string()
                }

            } catch (e: IOException) {
                e.printStackTrace()
            }
            // A non-2xx status or an IOException falls through to this fallback. The lenient
            // org.json parser accepts its unquoted keys, so onPostExecute shows its data message.
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            if (isFinishing()) {
                return
            }

            try {
                val json = JSONObject(result)
                if (json.getBoolean("success")) {
                    // A successful upload clears the required flag, so the photo can no longer be
                    // replaced from this screen. refresh() then reloads the server's image URLs. A
                    // refused or unsent upload keeps the flag and shows the error.
                    mAuthPrefs!!.edit().putBoolean("car_photo_required", false).apply()
                    refresh()
                } else {
                    // Shows the data text from either the server or the fallback; if the data key
                    // is missing, getString throws and the error is only logged.
                    val errorMessage: String = json.getString("data")
                    Helper.showToast(mContext, errorMessage)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class uploadIdImage : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()

            val requestBody = ByteArrayOutputStream().use { os ->
                val imageBytes = contentResolver.openInputStream(mCropIdImageUri!!)!!.use { inputStream -> inputStream.readBytes() }
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size).compress(Bitmap.CompressFormat.JPEG, 70, os)
                MultipartBody.Builder()
                    .addFormDataPart("driver[license]", File(mCropIdImageUri!!.path).name,
                        RequestBody.create(MediaType.parse("image/jpeg"), os
                            .toByteArray())).build()
            }

            val request = Request.Builder()
                    .addHeader("Authorization", mAuthPrefs?.getString("auth_token", "")!!)
                    .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                    .patch(requestBody)
                    .build()

            var myResponse: okhttp3.Response? = null
            try {
                myResponse = client.newCall(request).execute()
                if (myResponse != null && myResponse.isSuccessful) {
                    return myResponse.body()!!.string()
                }

            } catch (e: IOException) {
                e.printStackTrace()
            }
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            if (isFinishing()) {
                return
            }

            try {
                val json = JSONObject(result)
                if (json.getBoolean("success")) {
                    // Once the flag is cleared, clickIdPhoto ignores taps; refresh then loads the
                    // new image URL.
                    mAuthPrefs!!.edit().putBoolean("id_photo_required", false).apply()
                    refresh()
                } else {
                    val errorMessage: String = json.getString("data")
                    Helper.showToast(mContext, errorMessage)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class uploadTPImage : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()

            val requestBody = ByteArrayOutputStream().use { os ->
                val imageBytes = contentResolver.openInputStream(mCropTPImageUri!!)!!.use { inputStream -> inputStream.readBytes() }
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size).compress(Bitmap.CompressFormat.JPEG, 70, os)
                MultipartBody.Builder()
                    .addFormDataPart("driver[avatar]", File(mCropTPImageUri!!.path).name,
                        RequestBody.create(MediaType.parse("image/jpeg"), os
                            .toByteArray())).build()
            }

            val request = Request.Builder()
                    .addHeader("Authorization", mAuthPrefs?.getString("auth_token", "")!!)
                    .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                    .patch(requestBody)
                    .build()
            var myResponse: okhttp3.Response? = null
            try {
                myResponse = client.newCall(request).execute()
                if (myResponse != null && myResponse.isSuccessful) {
                    return myResponse.body()!!.string()
                }

            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Reached on a non-2xx status or an IOException; onPostExecute parses it into the
            // error toast.
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            if (isFinishing()) {
                return
            }

            try {
                val json = JSONObject(result)
                if (json.getBoolean("success")) {
                    // Once the flag is cleared, clickTehPasp ignores taps; refresh then loads the
                    // new image URL.
                    mAuthPrefs!!.edit().putBoolean("tp_photo_required", false).apply()
                    refresh()
                } else {
                    val errorMessage: String = json.getString("data")
                    Helper.showToast(mContext, errorMessage)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }
    }
}

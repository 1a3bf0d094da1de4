/*
 * Collects a driver's registration in two steps and uploads it as one multipart request. On the
 * first submit only the phone number is checked against a fixed pattern; if it passes, the hidden
 * form section is shown and the button turns into the register action. A second submit checks the
 * code, three cropped photos and the car fields, saves the chosen driver type in app preferences,
 * and starts SendHttpRequestTask. The task re-encodes the photos as JPEG off the main thread and
 * posts everything to the registration endpoint. On success it opens ConnectionActivity with the
 * phone and code as credentials.
 */
package kg.onlinetaxi.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat

import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.android.material.textfield.TextInputLayout

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF

import kotlinx.android.synthetic.main.ac_registration.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class RegistrationPhoneActivity : AppCompatActivity() {
    private val mContext = this
    /**
     * The three photo URIs are set only in onActivityResult after a successful crop, and they stay
     * null until then. clickSubmit refuses to send until all three are set, and doInBackground
     * relies on that by force-unwrapping them.
     */
    private var img_car_tag: Uri? = null
    private var img_id_tag: Uri? = null
    private var img_teh_pasp_tag: Uri? = null
    private lateinit var authPrefs: SharedPreferences
    /**
     * Holds the feature flag that shows or hides the driver-type choice, and receives
     * FILTER_ORDERS_TO_MY_POINT when the user submits.
     */
    private lateinit var appPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_registration)
        authPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        appPrefs = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", Context.MODE_PRIVATE)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // A username passed in the intent fills the phone field and locks it. It then runs the
        // phone step right away, so a valid number opens the full form without a tap.
        if (intent != null && intent.hasExtra("username")) {
            edit_phone_number.setText(intent.getStringExtra("username"))
            edit_phone_number.isEnabled = false
            clickSubmit(null)
        }
        // With the feature flag off, the driver-type container is hidden. The check at submit
        // still needs one box ticked, so standard_taxi_cb must be reachable some other way.
        orders_to_point_b_container.visibility =
                if (!appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) View.GONE else View.VISIBLE
        // The two driver types are mutually exclusive
        orders_to_point_b_cb.setOnCheckedChangeListener { buttonView, isChecked -> standard_taxi_cb.setChecked(!isChecked) }
        // Ticking one box unticks the other, and unticking one ticks the other. setChecked only
        // notifies when the state really changes, so the two listeners stop after one round
        // instead of looping. Both boxes can still start unticked, which is why clickSubmit checks
        // for that case.
        standard_taxi_cb.setOnCheckedChangeListener { buttonView, isChecked -> orders_to_point_b_cb.setChecked(!isChecked) }
    }

    /**
     * Acts as both steps, and layout_content's visibility decides which one runs. While the
     * section is hidden, only the phone number is checked. Once it is visible, the whole form is
     * checked and the request is sent. It is wired to a view click and also called from onCreate
     * with null.
     */
    fun clickSubmit(view: View?) {
        val phone = edit_phone_number.text!!.toString().trim()
        val code = edit_code.text!!.toString().trim()
        // The checks run in the order of the form, and each returns at the first failure, so only
        // one error or toast shows at a time. Errors from an earlier attempt are cleared first.
        if (layout_content.visibility == View.VISIBLE) {
            nullifyErrors()
            if (checkEmptiness(edit_phone_number, til_phone_number, R.string.type_phone_number)) {
                return
            }
            if (checkEmptiness(edit_code, til_code, R.string.type_verification_code)) {
                return
            }
            // Photos are checked after the code but before the name and car fields. A missing
            // photo shows a toast because there is no text layout to hold an error.
            if (img_car_tag == null) {
                Helper.showToast(mContext, R.string.take_car_photo)
                return
            }
            if (img_id_tag == null) {
                Helper.showToast(mContext, R.string.take_id_photo)
                return
            }
            if (img_teh_pasp_tag == null) {
                Helper.showToast(mContext, R.string.take_tp_photo)
                return
            }

            if (checkEmptiness(edit_firstname, til_firstname, R.string.type_first_name)) {
                return
            }

            if (checkEmptiness(edit_lastname, til_lastname, R.string.type_last_name)) {
                return
            }

            if (checkEmptiness(edit_car_mark, til_car_mark, R.string.type_mark)) {
                return
            }
            if (checkEmptiness(edit_car_model, til_car_model, R.string.type_model)) {
                return
            }
            if (checkEmptiness(edit_car_id, til_car_id, R.string.type_id)) {
                return
            }
            if (checkEmptiness(edit_car_color, til_car_color, R.string.type_color)) {
                return
            }
            if (checkEmptiness(edit_car_year, til_car_year, R.string.type_year)) {
                return
            }
            // The driver type is still required when its container is hidden by the feature flag.
            if (!orders_to_point_b_cb.isChecked && !standard_taxi_cb.isChecked) {
                HF.showToast(mContext, R.string.choose_driver_type)
                return
            }
            // Saved before the request is sent, so the preference keeps the choice even if
            // registration then fails.
            appPrefs.edit().putBoolean("FILTER_ORDERS_TO_MY_POINT", orders_to_point_b_cb.isChecked).apply()

            // A new task instance is needed for each submit, because an AsyncTask can only be
            // executed once.
            SendHttpRequestTask().execute()
        } else {
            // Phone step: both checks below can set an error. The format error is written second,
            // so it replaces the empty-field message when the field is blank.
            til_phone_number.error = null
            til_phone_number.isErrorEnabled = false
            var cancel = false
            if (phone.length == 0) {
                til_phone_number.isErrorEnabled = true
                til_phone_number.error = getString(R.string.prompt_phone)
                cancel = true
            }
            // The number must be a 0, then one of the listed three-digit prefixes, then exactly
            // six digits, with nothing before or after because matches() is used. For example,
            // 0770123456 passes as 0 + 770 + 123456, while 0771234567 fails because 771 is
            // followed by seven digits.
            val reg = "0((77[0-9])|(22[0127])|(70[0-9])|(50[0-9])|(55[0-9])|(755)|(990)|(880)|(997)|(999))\\d{6}"
            val pattern = Pattern.compile(reg)
            val matcher = pattern.matcher(phone)
            if (!matcher.matches()) {
                til_phone_number.isErrorEnabled = true
                til_phone_number.error = getString(R.string.type_phone_number)
                cancel = true
            }
            // Revealing the section is what moves clickSubmit into its second step on the next
            // call. The phone field itself stays editable unless onCreate locked it.
            if (!cancel) {
                layout_content.visibility = View.VISIBLE
                edit_code.requestFocus()
                btn_submit.text = getString(R.string.register)
            }
        }
    }

    /**
     * Builds the driver[name] value as last name, first name, then the optional middle name, each
     * separated by a space. For example, last "L", first "F" and an empty middle name give "L F "
     * with a trailing space.
     */
    private fun getFullName(): String {
        var fullName = ""
        fullName += edit_lastname.text.toString().trim() + " "
        if (edit_lastname.text.toString().trim().length > 0) {
            fullName += edit_firstname.text.toString().trim() + " "
        }
        if (edit_middlename.text.toString().trim().length > 0) {
            fullName += edit_middlename.text.toString().trim()
        }
        return fullName
    }

    /**
     * Returns true when the field is blank after trimming, so whitespace alone counts as empty. It
     * then shows the error on the given layout and moves focus there. A null layout skips the
     * error display but still returns true.
     */
    @Suppress("SameParameterValue")
    private fun checkEmptiness(editText: AppCompatEditText, textInputLayout: TextInputLayout?, errorStringId: Int): Boolean {
        if (editText.text.toString().trim().isNotEmpty()) return false
        textInputLayout?.isErrorEnabled = true
        textInputLayout?.error = getString(errorStringId)
        textInputLayout?.requestFocus()
        return true
    }

    /**
     * Resets every layout, including the middle name, which is never checked. This makes sure only
     * the error from the current attempt is visible.
     */
    private fun nullifyErrors() {
        til_phone_number.error = null
        til_phone_number.isErrorEnabled = false
        til_code.error = null
        til_code.isErrorEnabled = false
        til_firstname.error = null
        til_firstname.isErrorEnabled = false
        til_middlename.error = null
        til_middlename.isErrorEnabled = false
        til_lastname.error = null
        til_lastname.isErrorEnabled = false
        til_car_mark.error = null
        til_car_mark.isErrorEnabled = false
        til_car_model.error = null
        til_car_model.isErrorEnabled = false
        til_car_id.error = null
        til_car_id.isErrorEnabled = false
        til_car_color.error = null
        til_car_color.isErrorEnabled = false
        til_car_year.error = null
        til_car_year.isErrorEnabled = false
    }


    /**
     * Each of the three picker methods opens the crop screen with its own request code (37, 38 or
     * 39), aspect ratio and title. The output is scaled to fit within 1000x1000. When permission
     * is missing, it asks for it with a matching code (100, 101 or 102), and
     * onRequestPermissionsResult uses that code to call the same method again.
     */
    fun clickCarPhoto(v: View?) {
        if (hasWriteStoragePermission()) {
            startActivityForResult(CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(14, 8)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.car_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext), 37)
        } else {
            ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 100)
        }
    }

    /**
     * ID photo: crop ratio 13:8, result code 38, permission code 101.
     */
    fun clickIdPhoto(v: View?) {
        if (hasWriteStoragePermission()) {
            startActivityForResult(CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(13, 8)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.id_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext), 38)
        } else {
            ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 101)
        }
    }

    /**
     * Third photo: square crop, result code 39, permission code 102.
     */
    fun clickTehPasp(view: View?) {
        if (hasWriteStoragePermission()) {
            startActivityForResult(CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(1, 1)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.tp_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext), 39)
        } else {
            ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 102)
        }
    }

    /**
     * Each request code sets its own preview image and URI field. A cancelled crop has neither
     * result code, so the earlier photo and URI are kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 37) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                // The URI is stored only when the crop result carries one, so an OK result without
                // a URI leaves the field unchanged.
                result?.uriContent?.also {
                    img_car.setImageURI(it)
                    img_car_tag = it
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Shows the crop library's error text. If the result is null, toString gives the
                // word "null".
                Toast.makeText(mContext, result?.error.toString(), Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 38) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                result?.uriContent?.also {
                    img_id.setImageURI(it)
                    img_id_tag = it
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(mContext, result?.error.toString(), Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 39) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                result?.uriContent?.also {
                    img_teh_pasp.setImageURI(it)
                    img_teh_pasp_tag = it
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(mContext, result?.error.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reports the permission as held on API 29 and up and below API 23. Only API 23 to 28 checks
     * WRITE_EXTERNAL_STORAGE at run time.
     */
    private fun hasWriteStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            true
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else {
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Each code 100 to 102 maps back to the picker that asked for permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        var hasPermission = false
        when (requestCode) {
            100 -> {
                // Permission counts as granted only if the results are non-empty and every entry
                // is granted. An empty array, which a cancelled dialog can produce, leaves it
                // false, and then nothing happens.
                if (grantResults.isNotEmpty()) {
                    hasPermission = true
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            hasPermission = false
                        }
                    }
                }
                if (hasPermission) {
                    clickCarPhoto(null)
                }
            }
            101 -> {
                if (grantResults.isNotEmpty()) {
                    hasPermission = true
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            hasPermission = false
                        }
                    }
                }
                if (hasPermission) {
                    clickIdPhoto(null)
                }
            }
            102 -> {
                if (grantResults.isNotEmpty()) {
                    hasPermission = true
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            hasPermission = false
                        }
                    }
                }
                if (hasPermission) {
                    clickTehPasp(null)
                }
            }
        }
    }

    /**
     * The Up arrow closes this screen and returns to whatever started it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("StaticFieldLeak")
    private inner class SendHttpRequestTask : AsyncTask<String, String, String>() {
        /**
         * Turns off the code field and the submit button while the upload runs, so the same
         * registration cannot be sent twice.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            edit_code.isEnabled = false
            btn_submit.isEnabled = false
        }

        /**
         * The result is always a JSON string with "success" and "data". It is either the server
         * body or the fixed failure text from doInBackground, which org.json parses despite its
         * unquoted keys.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // If the activity is closing, no views are touched.
            if (isFinishing) {
                return
            }
            edit_code.isEnabled = true
            btn_submit.isEnabled = true
            try {
                // On success, "data" is shown as a toast. On failure, it is used as the error
                // message.
                val resp = JSONObject(result)
                val success = resp.getBoolean("success")
                if (success) {
                    val data = resp.getString("data")
                    Toast.makeText(applicationContext, data, Toast.LENGTH_LONG).show()
                    // The phone and code become the login credentials. CLEAR_TASK with NEW_TASK
                    // makes ConnectionActivity the only activity in a new task, so Back cannot
                    // return to this form.
                    val intent = Intent(mContext, ConnectionActivity::class.java)
                    intent.putExtra("username", edit_phone_number.text.toString())
                    intent.putExtra("password", edit_code.text.toString())
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else {
                    edit_code.isEnabled = true
                    btn_submit.isEnabled = true
                    val error = resp.getString("data")
                    Helper.showToast(mContext, error)
                }
            } catch (e: JSONException) {
                // A body that is not JSON, or that has no "success" or "data", is only logged. The
                // controls are already turned back on, so the user can try again.
                Log.e("JSONException", "Error: $e")
            }
        }

        /**
         * Runs off the main thread and reads the three URIs and form fields set on the main
         * thread. The form cannot change meanwhile because the controls are disabled.
         */
        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()

            // Each photo is re-encoded as JPEG before upload
            val inputStream1: InputStream = contentResolver.openInputStream(img_car_tag!!)!!
            // The whole file is read into memory, then decoded, then compressed as JPEG at quality
            // 70. The output size depends on the crop, which is already capped at 1000x1000.
            val bytes1 = inputStream1.use { it.readBytes() }
            val bitmap1 = BitmapFactory.decodeByteArray(bytes1, 0, bytes1.size)
            val baos1 = ByteArrayOutputStream()
            bitmap1.compress(Bitmap.CompressFormat.JPEG, 70, baos1)

            val inputStream2: InputStream = contentResolver.openInputStream(img_id_tag!!)!!
            val bytes2 = inputStream2.use { it.readBytes() }
            val bitmap2 = BitmapFactory.decodeByteArray(bytes2, 0, bytes2.size)
            val baos2 = ByteArrayOutputStream()
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 70, baos2)

            val inputStream3: InputStream = contentResolver.openInputStream(img_teh_pasp_tag!!)!!
            val bytes3 = inputStream3.use { it.readBytes() }
            val bitmap3 = BitmapFactory.decodeByteArray(bytes3, 0, bytes3.size)
            val baos3 = ByteArrayOutputStream()
            bitmap3.compress(Bitmap.CompressFormat.JPEG, 70, baos3)


            // The car photo is sent as driver[car], the ID photo as driver[license] and the third
            // photo as driver[avatar]. Each part's filename is the last segment of its URI path.
            // driver[companion_driver] is sent as "true" or "false" from the point-B box.
            val body = MultipartBody.Builder()
                    .addFormDataPart("driver[car]",
                            File(img_car_tag?.path!!).name, RequestBody.create(MediaType.parse("image/jpeg"),
                            baos1.toByteArray()))
                    .addFormDataPart("driver[license]",
                            File(img_id_tag?.path!!).name, RequestBody.create(MediaType.parse("image/jpeg"),
                            baos2.toByteArray()))
                    .addFormDataPart("driver[avatar]",
                            File(img_teh_pasp_tag?.path!!).name, RequestBody.create(MediaType.parse("image/jpeg"),
                            baos3.toByteArray()))
                    .addFormDataPart("driver[name]", getFullName())
                    .addFormDataPart("driver[mark]", edit_car_mark.text.toString().trim())
                    .addFormDataPart("driver[model]", edit_car_model.text.toString().trim())
                    .addFormDataPart("driver[plate]", edit_car_id.text.toString().trim())
                    .addFormDataPart("driver[color]", edit_car_color.text.toString().trim())
                    .addFormDataPart("driver[release_year]", edit_car_year.text.toString().trim())
                    .addFormDataPart("driver[username]", edit_phone_number.text.toString())
                    .addFormDataPart("driver[password]", edit_code.text.toString())
                    .addFormDataPart("driver[companion_driver]", orders_to_point_b_cb.isChecked.toString())
                    .build()
            // OkHttpClient's execute blocks until the response arrives, which this background
            // thread allows.
            val request = Request.Builder()
                    .url(ApiUrl.ON_REGISTRATION_API)
                    .post(body)
                    .build()
            try {
                val response = client.newCall(request).execute()
                // An HTTP error status gives the same fixed failure JSON as a network error, so
                // onPostExecute handles both the same way.
                if (response != null && response.isSuccessful) {
                    return response.body()!!.string()
                } else
                    return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
            } catch (e: IOException) {
                e.printStackTrace()
                // Network and I/O failures while sending are turned into the failure JSON instead
                // of being thrown.
                return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
            }
        }
    }
}

/*
 * Gives the driver two support contacts: the office phone, opened in the dialer, and a WhatsApp
 * chat. It also gives the action bar an up button that closes the screen. Both contact methods
 * take a View and start an external activity.
 */
package kg.onlinetaxi.main.driver

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity

class TechSupportActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tech_support)

        //activate action bar back button
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun dialOfficeNumber(view: View) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still places
        // the call and no call permission is needed.
        callIntent.data = Uri.parse("tel:" + getString(R.string.phone_num1))
        startActivity(callIntent)
    }

    fun writeUsingWhatsApp(view: View) {
        val pm: PackageManager = packageManager

        try {
            // throws NameNotFoundException when WhatsApp is not installed
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)

            // The configured number is made digits-only for the WhatsApp link: "+996 555" becomes
            // "996555". This line runs only after the package check above succeeds.
            val url = "https://api.whatsapp.com/send?phone=${getString(R.string.whatsapp_num).replace("+", "").replace(" ", "")}"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)

        } catch (e: PackageManager.NameNotFoundException) {
            Helper.showToast(mContext, "Whatsapp app not installed in your phone")
            e.printStackTrace()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

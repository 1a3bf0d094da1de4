/*
 * Shows the driver's two sound settings as checkboxes, loading their state from a private
 * SharedPreferences file and writing every change back to it straight away. onCreate opens the
 * preferences before initView and initEvents run, because both use mPrefs through !!. initView
 * runs before initEvents, so setting the stored states does not fire the listeners and does not
 * write the same values back.
 */
package kg.onlinetaxi.main.driver

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.model.MyAppCompatActivity

class SettingsActivity : MyAppCompatActivity() {

    private var mPrefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mPrefs = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", MODE_PRIVATE)

        initView()
        initEvents()
    }

    private fun initEvents () {
        findViewById<CheckBox>(R.id.gps_sound_chbx)!!.setOnCheckedChangeListener { _, isChecked ->
            mPrefs!!.edit().putBoolean("gps_sounds", isChecked).apply()
        }

        findViewById<CheckBox>(R.id.internet_sound_chbx)!!.setOnCheckedChangeListener { _, isChecked ->
            mPrefs!!.edit().putBoolean("internet_sounds", isChecked).apply()
        }
    }

    private fun initView() {
        findViewById<CheckBox>(R.id.gps_sound_chbx)!!.isChecked = mPrefs!!.getBoolean("gps_sounds", false)
        // A key that was never saved falls back to a different default for each setting: GPS
        // sounds start off, internet sounds start on.
        findViewById<CheckBox>(R.id.internet_sound_chbx)!!.isChecked = mPrefs!!.getBoolean("internet_sounds", true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

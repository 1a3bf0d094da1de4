/*
 * Handles a click on the available-orders control. When the "status" preference equals "12", it
 * opens AvailableOrdersActivity. Otherwise it shows a dialog whose positive button calls toggleOn
 * on the activity's myStatusToggle.
 */
package kg.onlinetaxi.main

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog

class AvailableOrdersClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A missing "status" key reads as an empty string, so it takes the dialog branch.
        if (activity.statusPrefs.getString("status", "") == "12") {
            val intent = Intent(activity.mContext, AvailableOrdersActivity::class.java)
            activity.startActivity(intent)
        } else {
            val alert = AlertDialog.Builder(activity.mContext)
            alert.setMessage("Ваш текущий статус \"Занят\", чтобы увидеть заказы сделайте ваш статус \"На линии\"")
            alert.setPositiveButton("Изменить статус") { dialog, which ->
                activity.myStatusToggle!!.toggleOn()
            }
            alert.setNegativeButton("Назад", null)
            alert.create().show()
        }
    }
}

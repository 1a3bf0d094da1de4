/*
 * Handles the take-order click. When the "status" preference is "12", it asks for confirmation
 * and, on yes, calls execute on a new activity.GetFromOnboard(). Otherwise a dialog's positive
 * button calls toggleOn on myStatusToggle.
 */
package kg.onlinetaxi.main

import android.view.View
import androidx.appcompat.app.AlertDialog

class TakeOrderClickListener(private val activity: MainActivity) : View.OnClickListener{
    override fun onClick(view: View?) {
        if (activity.statusPrefs.getString("status", "") == "12"){
            val alert = AlertDialog.Builder(activity.mContext)
            alert.setMessage("Взять заказ с борта?")
            // A fresh GetFromOnboard object is built for each confirmation before execute is
            // called on it.
            alert.setPositiveButton("Да") { dialog, which -> activity.GetFromOnboard().execute() }
            alert.setNegativeButton("Нет", null)
            alert.create().show()
        } else {
            val alert = AlertDialog.Builder(activity.mContext)
            alert.setMessage("Ваш текущий статус \"Занят\", чтобы взять заказ сделайте ваш статус \"На линии\"")
            alert.setPositiveButton("Изменить статус") { dialog, which ->
                activity.myStatusToggle!!.toggleOn()
            }
            alert.setNegativeButton("Назад", null)
            alert.create().show()
        }
    }
}

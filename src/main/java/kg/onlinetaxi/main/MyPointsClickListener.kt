/*
 * Handles a click that lets the user pick a saved address to filter orders by. When the "status"
 * preference is "12", it loads MyAddresses from the ObjectBox store, highest id first, and lists
 * their titles, skipping null ones, then adds a last row for a new address. Picking a saved row
 * writes its coordinates and title into appPrefs, turns the filter flag on and calls
 * activity.onResume. Picking the last row, or having no titled address at all, opens
 * ChooseAddressMapActivity for a result under CHOOSE_ADDRESS_CODE. Otherwise a dialog offers to
 * toggle the status on.
 */
package kg.onlinetaxi.main

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import io.objectbox.query.QueryBuilder
import kg.onlinetaxi.R
import kg.onlinetaxi.db.MyAddresses
import kg.onlinetaxi.db.MyAddresses_
import kg.onlinetaxi.main.driver.ChooseAddressMapActivity
import kg.onlinetaxi.utils.MyApp

class MyPointsClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (activity.statusPrefs.getString("status", "") == "12") {
            val box = (activity.application as MyApp).boxStore.boxFor(MyAddresses::class.java)
            val dialog = AlertDialog.Builder(activity.mContext)
            dialog.setTitle("Выберите адрес")
            val dialogList = ArrayList<String>()
            val addresses = box.query().order(
                    MyAddresses_.id,
                    QueryBuilder.DESCENDING
            ).build().find()
            for (a in addresses) {
                a.title?.let { dialogList.add(it) }
            }
            // With no titled address there is nothing to pick, so the map screen opens at once
            // without any dialog.
            if (dialogList.isEmpty()) {
                val intent = Intent(activity.mContext, ChooseAddressMapActivity::class.java)
                intent.putExtra(ChooseAddressMapActivity.TYPE_EXTRA, "new")
                activity.startActivityForResult(intent, activity.CHOOSE_ADDRESS_CODE)
            } else {
                dialogList.add("Выбрать новый адрес")
                val dialogs = dialogList.toTypedArray<CharSequence>()
                dialog.setItems(dialogs) { dialogInterface, i ->
                    if (i == dialogList.size - 1) {
                        val intent = Intent(activity.mContext, ChooseAddressMapActivity::class.java)
                        intent.putExtra(ChooseAddressMapActivity.TYPE_EXTRA, "new")
                        activity.startActivityForResult(intent, activity.CHOOSE_ADDRESS_CODE)
                    } else {
                        // The list holds the titled addresses in order, so the picked row is the
                        // address itself, even among duplicate titles.
                        val adr = addresses.filter { it.title != null }[i]
                        if (adr != null) {
                            // commit returns only after the write, so onResume reads the new
                            // filter values.
                            activity.appPrefs
                                    .edit()
                                    .putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", adr.lat.toFloat())
                                    .putFloat("FILTER_ORDERS_TO_MY_POINT_LON", adr.lon.toFloat())
                                    .putString("FILTER_ORDERS_TO_MY_POINT_TITLE", adr.title)
                                    .putBoolean("FILTER_ORDERS_TO_MY_POINT", true)
                                    .commit()
                            activity.onResume()
                        }
                    }
                }
                dialog.setNegativeButton("Отменить", null)
                val ad = dialog.create()
                // The address list is built first but shown only after the ok button on the
                // warning layout is pressed; dismissing the warning any other way leaves the list
                // unshown.
                AlertDialog.Builder(activity.mContext)
                        .setView(R.layout.driver_companion_warning)
                        .setPositiveButton("ок") { dialogInterface, i -> ad.show() }
                        .show()
            }
        } else {
            AlertDialog.Builder(activity.mContext)
                    .setMessage("Ваш текущий статус \"Занят\", чтобы взять заказ сделайте ваш статус \"На линии\"")
                    .setPositiveButton("Изменить статус") { dialogInterface, i ->
                        activity.myStatusToggle!!.toggleOn()
                    }
                    .setNegativeButton("Назад", null)
                    .show()
        }
    }
}

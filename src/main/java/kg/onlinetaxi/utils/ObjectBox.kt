/*
 * Holds the app's single BoxStore. init builds it from the generated MyObjectBox model, or on a
 * LinkageError sends the user to the home screen and returns null. deleteDatabase closes the
 * store, deletes its files and rebuilds it in place.
 */
package kg.onlinetaxi.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.objectbox.BoxStore
import kg.onlinetaxi.db.MyObjectBox

// This holds the BoxStore instance.
object ObjectBox {
    lateinit var boxStore: BoxStore

    fun init(context: Context): BoxStore? {
        try{
            boxStore = MyObjectBox.builder()
                .androidContext(context.applicationContext)
                .build()
            return boxStore


        }catch (e: LinkageError){
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            ContextCompat.startActivity(context, intent, null)
            return null
        }


    }

    fun deleteDatabase(context: Context){
        if(!boxStore.isClosed)
            boxStore.close()
        boxStore.deleteAllFiles()
        init(context)
    }

}

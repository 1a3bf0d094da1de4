/*
 * Static helpers for user feedback: long toasts from either a string resource or plain text, a
 * message dialog with one button, and a yes/no confirmation dialog. It also holds the date pattern
 * for server timestamps.
 */
package kg.onlinetaxi.includes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Small UI helpers shared by the screens.
 */
public class Helper {
    /**
     * The server's date pattern, for example 2026-12-17T08:43:45.000.
     */
    public static final String ymdTHmsSString = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * An int argument selects this overload, so stringId must be a string resource id, not a
     * number to display.
     */
    public static void showToast(Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showDialog(Context context, String message) {
        // The "Ok" button has a null listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("Ok", null).show();
    }

    /**
     * "Да" runs onYes; "Нет" only closes the dialog.
     */
    public static void showYesNoDialog(Context context, String message, DialogInterface.OnClickListener onYes) {
        // Both buttons close the dialog. Only the positive one also runs a callback.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Да", onYes)
                .setNegativeButton("Нет", null)
                .show();
    }
}

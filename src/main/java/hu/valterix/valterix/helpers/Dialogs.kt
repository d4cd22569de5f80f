/*
 * Builds and shows AlertDialogs from string resources or text, each with an OK button. The two
 * showWarning overloads share the wrongInput title and the alert icon, and the other two use the
 * info icon. Only showConfirmDialog runs caller code, through listenerOK on OK, and it adds a
 * Cancel button. The other three pass a null listener, so OK simply closes them.
 */
package hu.valterix.valterix.helpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import hu.valterix.valterix.R

object Dialogs {

    fun showWarning(context: Context?, messageID: Int) {
        AlertDialog.Builder(context)
                .setTitle(R.string.wrongInput)
                .setMessage(messageID)
                .setPositiveButton(R.string.OK, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    /**
     * This overload takes text built at run time instead of a resource id.
     */
    fun showWarning(context: Context?, message: String?) {
        AlertDialog.Builder(context)
                .setTitle(R.string.wrongInput)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    fun showConfirmation(context: Context?, titleId: Int, messageID: Int) {
        AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageID)
                .setPositiveButton(R.string.OK, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show()
    }

    fun showConfirmDialog(context: Context?, titleId: Int, messageID: Int, listenerOK: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageID)
                .setPositiveButton(R.string.OK, listenerOK)
                .setNegativeButton(R.string.Cancel) { dialog, _ -> dialog.dismiss() }
                .setIcon(android.R.drawable.ic_dialog_info)
                .show()
    }
}

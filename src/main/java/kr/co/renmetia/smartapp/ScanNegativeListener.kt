/*
 * Dialog button handler that only dismisses its dialog, ignoring a null one.
 */
package kr.co.renmetia.smartapp

import android.content.DialogInterface

class ScanNegativeListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}

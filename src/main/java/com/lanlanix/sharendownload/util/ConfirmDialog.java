/*
 * Building a ConfirmDialog shows an OK/Cancel dialog immediately, sending clicks to onPositive or
 * onNegative; showMessage shows a dialog with one OK button. Button labels come from
 * BaseActivity.messages.
 */
package com.lanlanix.sharendownload.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// a generic positive/negative dialog
public abstract class ConfirmDialog {

    public ConfirmDialog (Context context, String title, String message) {

        // With a null context nothing is shown and neither callback can run.
        if (context != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(BaseActivity.messages.get("btn_txt_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onPositive(dialogInterface, i);
                }
            });
            builder.setNegativeButton(BaseActivity.messages.get("btn_txt_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onNegative(dialogInterface, i);
                }
            });
            builder.show();
        }
    }

    public abstract void onPositive (DialogInterface dialogInterface, int i);

    /**
     * By default Cancel just closes the dialog; override to react to it.
     */
    public void onNegative (DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    static public void showMessage(Context context, String title, String message) {

        if (context != null)
        {
            AlertDialog confirmDialog =  new AlertDialog.Builder(context).create();
            confirmDialog.setTitle(title);
            confirmDialog.setMessage(message);
            // The single neutral button only dismisses, so showMessage reports no result to the
            // caller.
            confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL, BaseActivity.messages.get("btn_txt_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmDialog.show();
        }
    }
}

package com.prinonix.beaconlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

class TBAlertView {
    AlertDialog alertDialog;

    private TBAlertView(AlertDialog dialog) {
        alertDialog = dialog;
    }
    
    /**
     * Never passes null to the builder: a null title or message shows as an empty string. The
     * dialog is shown before this returns, and OK only dismisses it.
     */
    public static TBAlertView message(Context context, final String message, String title) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        alertDialogBuilder.setTitle(title == null ? "" : title);
        alertDialogBuilder.setMessage(message == null ? "" : message);
        alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return new TBAlertView(alertDialog);
    }

    /**
     *
     * @param context activity context
     * @param message message to show in the alert box
     * @param title title to show in the alert box
     * @param theme Theme value for the new alert dialog comes from Android docs ,see full Android theme names here: http://developer.android.com/reference/android/app/AlertDialog.html
     * @return the builder with message and title set
     */
    public static AlertDialog.Builder getAlertDialogBuilder(Context context, String message , String title, int theme){

        AlertDialog.Builder alertBuilder;
         alertBuilder= new AlertDialog.Builder(context, theme);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);

        return alertBuilder;
    }

    
    
}

package com.prinonix.beaconlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple user interface to support messages.
 */
public class TBMessageActionFactory extends TBActionUIFactory {
    /**
     * type string (must be unique across action types).  This factory implements "Message".
     *
     * @return type string
     */
    public String typeName() { return "Message"; }

    /**
     * Get list of configurable abstract field definitions for this type.
     * See TBActionUIFactory.Field for details.
     *
     * @return List<Field>
     */
    public List<Field> settingDefs() {
        List<Field> setting = new ArrayList<Field>();

        // These field names are the intent extra keys that showActionUI reads.
        setting.add(new Field("message", "Message", "string"));
        setting.add(new Field("message_title", "Title", "string"));

        return setting;
    }

    /**
     * Does this factory generate a user interface?
     *
     * @return true
     */
    public boolean hasUserInterface() {
        return true;
    }

    /**
     * Create an action UI for this type
     *
     * @param intent (Intent) the user interface settings
     * @return TBActionUI
     */
    public TBActionUI createActionUI(Intent intent) {
        // The intent is not used. Each call returns a new UI object.
        return new TBMessageActionUI();
    }

    /**
     * TBMessageActionUI provide the user interface to this action.
     * Subclasses can override getActivityIntent and getActivityPendingIntent
     */
    class TBMessageActionUI extends TBActionUI {

        /**
         * Display a simple alert dialog with message an an "OK" button.
         *
         * @param activity (Activity) parent activity
         * @param intent   (Intent) the user interface settings
         */
        @Override
        public void showActionUI(final Activity activity, final Intent intent) {
            // The sound starts on the caller's thread, before the dialog is queued.
            runSound(activity, intent);

            // Dialogs must be built and shown on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = intent.getStringExtra("message_title");
                    String message = intent.getStringExtra("message");

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);

                    // Missing extras fall back to the title "Message" and the text "Hello".
                    alertDialogBuilder.setTitle(title != null ? title : "Message");

                    if (message == null) message = "Hello";
                    alertDialogBuilder.setMessage(message);

                    alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Completion is reported on dismiss, so OK, back or any other dismissal each
                    // report exactly once.
                    alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            actionDidComplete(intent, "message shown");
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }

        /**
         * Return a generic Intent for the resulting activity, typically via
         * a call to Context.startActivity or Context.startActivityForResult
         *
         * @param context (Context)
         * @return Intent Subclasses should override this
         */
        @Override
        public Intent getActivityIntent(Context context) {
            return new Intent();
        }

        /**
         * Return a PendingIntent for the resulting activity, typically via
         * a call to getActivity or getBroadcast.  This can be used with an
         * Android notification.  Extras of the firing intent are propagated
         * to allow the application to locally customize based on it.
         *
         * @param context (Context)
         * @param firingIntent Intent
         * @return PendingIntent to startActivity.  Subclasses should override this
         */
        @Override
        public PendingIntent getActivityPendingIntent(Context context, Intent firingIntent) {
            TBSettings settings = new TBSettings(context);
            String homePackage = settings.get("HomeActivityPackage");
            String homeClass = settings.get("HomeActivity");
            Intent appintent = new Intent();

            // All extras of the firing intent are carried to the home activity.
            appintent.putExtras(firingIntent.getExtras());

            String url = settings.get("HomeActivityURL");
            String u = appintent.getStringExtra("requestURL");

            // The configured URL is used only when the firing intent has no non-blank requestURL.
            if (((u == null) || (u.trim().length() == 0)) && (url != null)) {
                appintent.putExtra("requestURL", url);
            }

            appintent.setComponent(new ComponentName(homePackage, homeClass));

            // Brings an existing home activity to the front, clearing activities above it.
            // NEW_TASK is needed when starting from outside an activity.
            appintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                    Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code comes from the current time, so successive PendingIntents differ
            // and FLAG_UPDATE_CURRENT does not overwrite earlier extras, unless two fall in the
            // same millisecond.
            return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), appintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }
}

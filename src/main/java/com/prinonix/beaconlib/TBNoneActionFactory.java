package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a dummy "None" user interface
 */
class TBNoneActionFactory extends TBActionUIFactory {
    /**
     * Public and not final, so reassigning it changes typeName for every instance.
     */
    public static String TypeName = "none";

    /**
     * type string (must be unique across action types).  This factory implements "none"
     *
     * @return type string
     */
    public String typeName() { return TypeName; }

    /**
     * Does this factory generate a user interface?
     *
     * @return false
     */
    public boolean hasUserInterface() {
        // No UI is created for this type, so showActionUI has nothing to do.
        return false;
    }

    /**
     * Get list of configurable abstract field definitions for this type.
     * See TBActionUIFactory.Field for details.
     *
     * @return List<Field>
     */
    public List<Field> settingDefs() {
        // No configurable fields. A new empty list is returned on each call.
        return new ArrayList<Field>();
    }

    /**
     * Get urls associated with action
     *
     * @param action (TBAction) action containing the settings of interest
     * @param urls (List<String>) output list for found urls.  This will not clear
     *             the existing list.
     */
    public void getExternalUrls(TBAction action, List<String> urls) { }

    /**
     * Create an action UI for this type
     *
     * @param intent (Intent) the user interface settings
     * @return TBActionUI
     */
    public TBActionUI createActionUI(Intent intent) {
        // A new do-nothing UI is returned on each call. The intent is ignored.
        return new TBNoneActionUI();
    }

    /**
     * TBNoneActionUI provide the user interface to this action.
     * Subclasses can override getActivityIntent and getActivityPendingIntent.
     */
    class TBNoneActionUI extends TBActionUI {

        /**
         * Display UI associate with this action. Subclasses should override this.
         *
         * @param parentActivity (Activity) parent activity
         * @param intent         (Intent) the user interface settings
         */
        public void showActionUI(Activity parentActivity, Intent intent) {

        }

        /**
         * Return a generic Intent for the resulting activity, typically via
         * a call to Context.startActivity or Context.startActivityForResult
         *
         * @param context (Context)
         * @return Intent Subclasses should override this
         */
        public Intent getActivityIntent(Context context) {
            // An empty intent with no component or action.
            return new Intent();
        }
    }
}

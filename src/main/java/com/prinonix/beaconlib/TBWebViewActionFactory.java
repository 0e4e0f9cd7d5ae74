package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a web view user interface: the action's page opens in an activity.
 * Subclasses choose that activity by overriding getActivityIntent.
 */
public class TBWebViewActionFactory extends TBActionUIFactory {
    public String typeName() { return "WebView"; }

    public List<Field> settingDefs() {
        List<Field> setting = new ArrayList<Field>();
        setting.add(new Field("message_url", "URL", "url"));
        setting.add(new Field("params", "Parameters", "string"));
        return setting;
    }

    public boolean hasUserInterface() {
        return true;
    }

    public TBActionUI createActionUI(Intent intent) {
        return new TBWebViewActionUI();
    }

    /**
     * The activity that shows the page.
     */
    public Intent getActivityIntent(Context context) {
        return new Intent(context, TBWebViewActivity.class);
    }

    class TBWebViewActionUI extends TBActionUI {
        @Override
        public void showActionUI(Activity activity, Intent intent) {
            showActivity(activity, intent);
        }

        @Override
        public Intent getActivityIntent(Context context) {
            return TBWebViewActionFactory.this.getActivityIntent(context);
        }
    }
}

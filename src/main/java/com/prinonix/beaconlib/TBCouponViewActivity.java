/*
 * Shows the stored coupon actions as a scrolling list. onCreate looks up its layout by name at
 * runtime and attaches a CouponListAdapter to the first ListView found in the content tree. Each
 * resume binds to BeaconService and each pause unbinds. Once the service connects, the UI thread
 * reads actions from TBBeaconDb, keeps the coupons and hands them to the adapter. Each row is a
 * CouponView whose WebView shows the coupon as HTML, an image or a page, and a click or plain tap
 * on a row opens TBWebViewActivity with that action's id, URL and params.
 */
package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prinonix.service.BeaconService;

import java.util.ArrayList;
import java.util.List;

public class TBCouponViewActivity extends Activity {
    /**
     * onCreate needs the layout to hold a ListView: with none, this stays null and the setAdapter
     * call throws.
     */
    ListView couponList;
    CouponListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // load the layout and attach an adapter to the first ListView found in it
        int layoutId = getResources().getIdentifier("tbcouponviewcontroller", "layout", getPackageName());
        super.onCreate(savedInstanceState);
        // getIdentifier gives 0 when the package has no layout of that name, so the layout must be
        // shipped under exactly that name.
        setContentView(layoutId);
        couponList =
            findFirstListView(findViewById(android.R.id.content));
        listAdapter = new CouponListAdapter();
        couponList.setAdapter(listAdapter);
    }

    /**
     * Searches depth first, visiting children in index order, and returns the root itself when it
     * is a ListView. The assignment inside the loop condition stops the search at the first match,
     * and the result is null when no ListView exists.
     */
    private ListView findFirstListView(View root)
    {
        ListView found = null;
        if (root instanceof ListView)
        {
            found = (ListView) root;
        }
        else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                if ((found = findFirstListView(g.getChildAt(i))) != null)
                    break;
            }
        }
        return found;
    }

    /**
     * The binding only serves as the trigger to load the list; the service returned by getService
     * is not kept. Since binding happens in onResume, the list is reloaded on every return to the
     * screen.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            BeaconService.MyBinder b = (BeaconService.MyBinder) binder;
            b.getService();
            // The adapter update calls notifyDataSetChanged, which changes the ListView, so it is
            // posted to the UI thread.
            TBCouponViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list shows every stored action of type Coupon.
                    List<TBAction> list = new ArrayList<TBAction>();
                    // A new TBBeaconDb is opened on each load, and actions are matched on the
                    // exact type name "Coupon", the same string TBCouponActionFactory.typeName
                    // returns.
                    for (TBAction action : new TBBeaconDb(TBCouponViewActivity.this).loadActionsForRegion(null))
                        if ("Coupon".equals(action.getTypeName()))
                            list.add(action);
                    listAdapter.setList(list);
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the bindService in onResume, so each visible period holds one binding.
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, BeaconService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * One list row. The action field is set by setCoupon, and the listeners read it when the event
     * fires, so a recycled row opens the coupon it currently shows.
     */
    class CouponView extends LinearLayout {
        WebView webview;
        TBAction action;

        CouponView() {
            super(TBCouponViewActivity.this);
            setOrientation(LinearLayout.HORIZONTAL);
            // Each row has a fixed height of 300 pixels and fills the width.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                                          300, 1);
            setLayoutParams(params);
            setBackgroundColor(Color.WHITE);
            setPadding(5,3,5,2);

            webview = new WebView(TBCouponViewActivity.this);
            params = new LayoutParams(LayoutParams.MATCH_PARENT,
                                      LayoutParams.MATCH_PARENT, 1);
            webview.setLayoutParams(params);
            webview.setBackgroundColor(Color.WHITE);
            webview.setDuplicateParentStateEnabled(true);
            webview.getSettings().setJavaScriptEnabled(true);
            addView(webview);

            // Covers clicks on the row's padding; touches on the WebView itself go through the
            // touch listener below.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDetails(action);
                }
            });

            // a tap without dragging on the web view opens the details
            webview.setOnTouchListener(new OnTouchListener() {
                public static final int FINGER_RELEASED = 0;
                public static final int FINGER_TOUCHED = 1;
                public static final int FINGER_DRAGGING = 2;
                public static final int FINGER_UNDEFINED = 3;

                // Kept per view across events. Trace: DOWN sets TOUCHED, then UP launches the
                // details. DOWN, MOVE, UP goes TOUCHED, then DRAGGING, then RELEASED with no
                // launch.
                private int fingerState = FINGER_RELEASED;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (fingerState == FINGER_RELEASED)
                                fingerState = FINGER_TOUCHED;
                            else
                                fingerState = FINGER_UNDEFINED;
                            break;
                        case MotionEvent.ACTION_UP:
                            // Only an UP that ends a plain touch opens the details; one after a
                            // drag or an undefined state just ends the gesture.
                            if (fingerState == FINGER_TOUCHED) {
                                fingerState = FINGER_RELEASED;
                                launchDetails(action);
                            } else if (fingerState == FINGER_DRAGGING) {
                                fingerState = FINGER_RELEASED;
                            } else {
                                fingerState = FINGER_RELEASED;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING)
                                fingerState = FINGER_DRAGGING;
                            else
                                fingerState = FINGER_UNDEFINED;
                            break;
                        // Other actions, such as cancel, mark the gesture undefined until the next
                        // UP, which opens nothing.
                        default:
                            fingerState = FINGER_UNDEFINED;
                    }
                    // Returning false leaves the event unconsumed, so the WebView still scrolls
                    // and handles the page.
                    return false;
                }
            });
        }

        /**
         * Binds a row to an action. It reads the coupon_image parameter from the parsed "params"
         * setting, giving the message_url setting as the second argument to get.
         */
        void setCoupon(TBAction action) {
            this.action = action;
            String params = action.getSetting("params");
            TBActionParameters parameters = new TBActionParameters(params);
            String url = parameters.get("coupon_image", action.getSetting("message_url"));
            // A rewritten coupon holds its page's HTML text, which is shown as data.
            if (url.contains("<")) {
                webview.loadData(url, "text/html", "UTF-8");
            }
            else if (url.contains(".png") || url.contains(".gif") || url.contains(".jpg")) {
                // htmlEncode escapes quotes and angle brackets, so the URL stays inside the
                // single-quoted src attribute.
                String html = "<html><body style='margin:0;'><div style='height:100px;'><img src='" + TextUtils.htmlEncode(url) + "' " +
                              "style='max-width:100%;max-height:100%;'/></div></body></html>";
                webview.loadData(html, "text/html", "UTF-8");
            }
            else {
                webview.loadUrl(url);
            }
        }

    }

    /**
     * The details screen gets the message_url setting, not coupon_image, and an empty region id,
     * since a coupon opened from this list is not tied to a region.
     */
    void launchDetails(TBAction action) {
        Intent intent = new Intent(this, TBWebViewActivity.class);
        intent.putExtra("region_id", "");
        intent.putExtra("action_id", action.getObjectId());
        intent.putExtra("requestURL", action.getSetting("message_url"));
        intent.putExtra("params", action.getSetting("params"));
        startActivity(intent);
    }

    /**
     * Holds its own list: setList copies the given items in, so later changes to the caller's list
     * don't reach the ListView.
     */
    class CouponListAdapter extends BaseAdapter {
        List<TBAction> coupons;

        CouponListAdapter() {
            coupons = new ArrayList<TBAction>();
        }

        public void setList(List<TBAction> list) {
            coupons.clear();
            coupons.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across setList calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CouponView coupon=null;
            // A recycled view is reused only when it is a CouponView; instanceof is already false
            // for null.
            if (convertView != null && convertView instanceof CouponView) {
                coupon = (CouponView) convertView;
            } else {
                coupon = new CouponView();
            }
            // Each bind, including on a recycled row, makes the WebView load its content again.
            coupon.setCoupon(coupons.get(position));
            return coupon;
        }
    }
}

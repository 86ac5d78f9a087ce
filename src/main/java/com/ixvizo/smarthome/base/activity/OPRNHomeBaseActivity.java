/*
 * Shows a single React Native page as the whole content of the activity. onCreate calls
 * startSingleRNView, which picks the route from three places in turn: an explicit argument, then
 * the getRNRouter() override, then the intent extras. A touch-down outside a focused EditText
 * hides the keyboard and clears focus, unless setDealTouchEvent(false) has turned this off.
 */
package com.ixvizo.smarthome.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixvizo.oprnbase.base.OPRNBaseActivity;
import com.ixvizo.oprnbase.module.OPRNRouterViewParams;

/**
 * One React Native page filling the activity: the route of getRNRouter(), else of the extras
 * "routerName" and "params".
 */
public class OPRNHomeBaseActivity extends OPRNBaseActivity {
    private boolean dealTouchEvent = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing null makes the lookup skip straight to getRNRouter() and then to the extras. A
        // screen with neither stays without content, and this only logs it.
        if (!startSingleRNView(null)) {
            Log.d("OPRNHomeBaseActivity", "no router for " + getClass().getSimpleName());
        }
    }

    /**
     * Subclasses override this to fix their route. The default null defers to the
     * "routerName"/"params" extras.
     */
    public OPRNRouterViewParams getRNRouter() {
        return null;
    }

    public Boolean startSingleRNView(OPRNRouterViewParams routerMapping) {
        if (routerMapping == null) {
            routerMapping = getRNRouter();
        }
        // The extras are read only when no route is given and none is fixed, so an override always
        // wins over what the intent carries.
        if (routerMapping == null) {
            Intent intent = getIntent();
            String routerName = intent.getStringExtra("routerName");
            if (routerName != null) {
                routerMapping = new OPRNRouterViewParams(routerName, intent.getBundleExtra("params"));
            }
        }
        if (routerMapping == null) {
            return false;
        }
        // routerName is set before the root view is built, so it already names this route while
        // startRNRootApplication runs.
        routerName = routerMapping.mRNRouterName;
        setContentView(startRNRootApplication(routerMapping));
        return true;
    }

    /** false: a touch outside the focused text field no longer closes the keyboard. */
    public void setDealTouchEvent(boolean dealTouchEvent) {
        this.dealTouchEvent = dealTouchEvent;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View focus = getCurrentFocus();
        // Only the first finger down counts. Moves, ups and touches with no focused text field
        // pass through untouched.
        if (dealTouchEvent && ev.getAction() == MotionEvent.ACTION_DOWN && focus instanceof EditText) {
            Rect rect = new Rect();
            // getGlobalVisibleRect gives screen coordinates, which match getRawX/getRawY. A tap
            // inside the field keeps the keyboard open.
            focus.getGlobalVisibleRect(rect);
            if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(focus.getWindowToken(), 0);
                focus.clearFocus();
            }
        }
        // The event is still dispatched normally after the keyboard is hidden, so the tapped view
        // receives the touch.
        return super.dispatchTouchEvent(ev);
    }
}

package com.ixvizo.room.mapview.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.ixvizo.room.mapview.view.MapViewHelp;

public class AppUtils {

    // The Activity a view lives in: the React context's current Activity, else the first Activity
    // found by unwrapping the view's context.
    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        Activity activity = MapViewHelp.getCurrentActiviy(context);
        while (activity == null && context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return activity;
    }
}

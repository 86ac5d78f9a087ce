package com.ixvizo.smarthome.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.ixvizo.smarthome.R;

/**
 * The native launch screen for JS (component "OPLaunchView"): the same look as the splash, so the
 * launch page can keep it on screen while it decides where to go.
 */
public class OPLaunchView extends FrameLayout {
    public OPLaunchView(Context context) {
        super(context);
        inflate(context, R.layout.activity_launch, this);
    }
}

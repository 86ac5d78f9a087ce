/*
 * Opens the camera screen for a cat-eye device: the same extras, player and playback list, with
 * the pan/tilt panel hidden.
 */
package com.ixvizo.smarthome.ezcamera;

import android.app.Activity;

/**
 * Cat-eye (door viewer) screen: the camera screen without pan/tilt.
 */
public class CateyeActivity extends EZPlayActivity {

    public static void launch(Activity activity, String deviceSerial, String verifyCode, String name, String description) {
        activity.startActivity(intent(activity, CateyeActivity.class, deviceSerial, verifyCode, name, description));
    }

    @Override
    protected boolean hasPtz() {
        return false;
    }
}

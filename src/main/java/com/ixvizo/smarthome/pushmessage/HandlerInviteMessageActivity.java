/*
 * Opens the React Native screen for a share or transfer notice: getRNRouter reads the payload JSON
 * that ShowMessageUtils put under InviteMessage and passes it, with a back flag set to true, to
 * NativeClickReceiveShareRouter.
 */
package com.ixvizo.smarthome.pushmessage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvizo.oprnbase.module.OPRNRouterViewParams;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;
import com.ixvizo.smarthome.pushmessage.common.Constant;

public class HandlerInviteMessageActivity extends OPRNHomeBaseActivity {
    /**
     * Its value, "needBack", differs from Constant.KEY_BACK, which is "back".
     */
    public static final String KEY_BACK = "needBack";
    private static final String PUSH_CONTENT = "PushContent";

    @Override
    public OPRNRouterViewParams getRNRouter() {
        // Returns null when there is no intent or the extra is missing or empty, so no router is
        // built.
        Intent intent = getIntent();
        if (intent != null) {
            String message = intent.getStringExtra(Constant.INVITE_MESSAGE_KEY);
            if (!TextUtils.isEmpty(message)) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(KEY_BACK, true);
                    bundle.putString(PUSH_CONTENT, message);
                    return new OPRNRouterViewParams("NativeClickReceiveShareRouter", bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return null;
    }
}

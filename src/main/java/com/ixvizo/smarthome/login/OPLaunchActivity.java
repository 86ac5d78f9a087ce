/*
 * Shows the launch React Native screen inside a native layout rather than as the whole content
 * view. startSingleRNView picks a route, starts a React root view for it, makes that view
 * transparent and adds it to the fl_container frame of activity_launch.
 */
package com.ixvizo.smarthome.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.ReactRootView;
import com.ixvizo.oprnbase.module.OPRNRouterViewParams;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;

/**
 * 启动页
 * 单独处理，不走框架统一入口
 */
public class OPLaunchActivity extends OPRNHomeBaseActivity {

    @Override
    public OPRNRouterViewParams getRNRouter() {
        return new OPRNRouterViewParams("LaunchRouter", null);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public Boolean startSingleRNView(OPRNRouterViewParams routerMapping) {

        // With no route passed in, getRNRouter is used. Here it always returns LaunchRouter, so
        // the intent's routerName and params extras are read only if it returns null.
        if (routerMapping == null) {
            if(getRNRouter()!=null){
                routerMapping = getRNRouter();
            }else{
                Intent intent = getIntent();
                String routerName = intent.getStringExtra("routerName");
                Bundle params = intent.getBundleExtra("params");
                if (routerName != null)
                    routerMapping = new OPRNRouterViewParams(routerName, params);
            }
        }
        // Returning false means no view was started and the content view is left unchanged.
        if (routerMapping == null) {
            return false;
        }
        routerName = routerMapping.mRNRouterName;
        ReactRootView reactRootView = startRNRootApplication(routerMapping);
        // Colour 0 is fully transparent, so the layout behind the React view shows through.
        reactRootView.setBackgroundColor(0);
        setContentView(R.layout.activity_launch);
        FrameLayout container = findViewById(R.id.fl_container);
        container.addView(reactRootView);
        return true;
    }

}

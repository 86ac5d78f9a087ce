/*
 * Registers the native OPLaunchView with React Native as a view container named OPLaunchView,
 * creating a new instance each time JavaScript renders one.
 */
package com.ixvizo.smarthome.rn2native;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.ixvizo.smarthome.widget.OPLaunchView;

public class OPLaunchViewManager extends ViewGroupManager<OPLaunchView> {
    @Override
    protected OPLaunchView createViewInstance(ThemedReactContext reactContext) {
        return new OPLaunchView(reactContext);
    }

    @Override
    public String getName() {
        return "OPLaunchView";
    }
}

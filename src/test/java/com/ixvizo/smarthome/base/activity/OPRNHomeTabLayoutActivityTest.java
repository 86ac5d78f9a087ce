package com.ixvizo.smarthome.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.JSStandIn;
import com.ixvizo.oprnbase.R;
import com.ixvizo.oprnbase.module.OPRNFragmentParamsModule;
import com.ixvizo.oprnbase.module.OPRNRouterViewParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OPRNHomeTabLayoutActivityTest {

    /** The four tabs of OPMainActivity. */
    public static class Tabs extends OPRNHomeTabLayoutActivity {
        @Override
        public ArrayList<OPRNFragmentParamsModule> getFragmentParamsModules() {
            ArrayList<OPRNFragmentParamsModule> tabs = new ArrayList<>();
            for (String name : new String[]{"Family", "Room", "Find", "Mine"}) {
                tabs.add(new OPRNFragmentParamsModule(name, com.ixvizo.smarthome.R.drawable.svg_tab_main_select,
                        com.ixvizo.smarthome.R.drawable.svg_tab_main, new OPRNRouterViewParams(name + "Router", null)));
            }
            return tabs;
        }
    }

    @Test
    public void tabsStartTheirRoutesAndReportTheirLifeCycle() {
        JSStandIn.clear();
        Tabs activity = Robolectric.buildActivity(Tabs.class).setup().get();
        ViewGroup tabBar = activity.findViewById(R.id.tab_layout_view);
        assertEquals(4, tabBar.getChildCount());
        assertEquals("Find", ((TextView) tabBar.getChildAt(2)).getText().toString());
        assertTrue(JSStandIn.messages().toString().contains("runApplication(\"FamilyRouter\""));
        assertTrue(JSStandIn.events("event.native.ContainerLifeCycle").toString().contains("\"viewDidAppear\",\"routerName\":\"FamilyRouter\""));

        tabBar.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.mViewPager2.getCurrentItem());
        assertTrue(tabBar.getChildAt(2).isSelected());
        assertTrue(JSStandIn.messages().toString().contains("runApplication(\"FindRouter\""));
        assertTrue(JSStandIn.events("event.native.ContainerLifeCycle").toString().contains("\"viewWillDisappear\",\"routerName\":\"FamilyRouter\""));
    }
}

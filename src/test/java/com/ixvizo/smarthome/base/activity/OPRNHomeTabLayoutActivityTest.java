/*
 * Builds OPMainActivity under Robolectric and follows its tab bar. The first tab starts
 * FamilyRouter in JS and reports viewDidAppear. A click on the third of the four tabs moves the
 * ViewPager2, starts FindRouter and sends viewWillDisappear for FamilyRouter. JSStandIn keeps the
 * messages and events, so it is cleared first; otherwise the contains checks could match records
 * left by earlier tests. Finally, building a second main activity must finish the first and
 * replace it in HomeLightingApplication.opMainActivity.
 */
package com.ixvizo.smarthome.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.JSStandIn;
import com.ixvizo.oprnbase.R;
import com.ixvizo.smarthome.HomeLightingApplication;
import com.ixvizo.smarthome.main.OPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class OPRNHomeTabLayoutActivityTest {

    @Test
    public void tabsStartTheirRoutesAndReportTheirLifeCycle() {
        JSStandIn.clear();
        OPMainActivity activity = Robolectric.buildActivity(OPMainActivity.class).setup().get();
        ViewGroup tabBar = activity.findViewById(R.id.tab_layout_view);
        assertEquals(4, tabBar.getChildCount());
        assertEquals("Find", ((TextView) tabBar.getChildAt(2)).getText().toString());
        assertTrue(JSStandIn.messages().toString().contains("runApplication(\"FamilyRouter\""));
        assertTrue(JSStandIn.events("event.native.ContainerLifeCycle").toString().contains("\"viewDidAppear\",\"routerName\":\"FamilyRouter\""));

        // Index 2 is the third tab. Idling the main looper lets main-thread work queued by the
        // click run before the page index and the selection are asserted.
        tabBar.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.mViewPager2.getCurrentItem());
        assertTrue(tabBar.getChildAt(2).isSelected());
        assertTrue(JSStandIn.messages().toString().contains("runApplication(\"FindRouter\""));
        assertTrue(JSStandIn.events("event.native.ContainerLifeCycle").toString().contains("\"viewWillDisappear\",\"routerName\":\"FamilyRouter\""));

        // a second main activity finishes the first
        OPMainActivity second = Robolectric.buildActivity(OPMainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(second, HomeLightingApplication.opMainActivity);
    }
}

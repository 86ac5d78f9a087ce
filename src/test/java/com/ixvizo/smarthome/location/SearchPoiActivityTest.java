/*
 * Drives SearchPoiActivity under Robolectric with the Baidu map SDK set up before each test.
 * Typing a keyword fills the POI list. A keyword with no results leaves the earlier list in place,
 * and the cancel button finishes with RESULT_CANCELED. The type helper is the shared path: it sets
 * the search field text, drains the main looper so queued work runs, then has the shadow ListView
 * build its item views before returning the list.
 */
package com.ixvizo.smarthome.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvizo.smarthome.HomeLightingApplication;
import com.baidu.mapapi.search.core.PoiInfo;
import com.ixvizo.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchPoiActivityTest {

    @Before
    public void setUp() {
        HomeLightingApplication.initBaidu(RuntimeEnvironment.getApplication());
    }

    private static ListView type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_input)).setText(text);
        // Idling the main looper runs whatever the text change queued, so the adapter is updated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lv_poi);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void noCitySearchesBeijingAndNoMatchKeepsTheList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchPoiActivity.class);
        // No city extra is put on the intent, so the search runs without one; the checks below
        // expect 10 results with the tenth named as shown.
        Activity activity = Robolectric.buildActivity(SearchPoiActivity.class, intent).setup().get();

        ListView list = type(activity, "北京");
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("北京路步行街", ((PoiInfo) list.getAdapter().getItem(9)).getName());

        type(activity, "北京xyz");
        // A keyword with no matches must not empty the adapter: the count stays at the earlier 10.
        assertEquals(10, list.getAdapter().getCount());

        activity.findViewById(R.id.tv_cancel_search).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}

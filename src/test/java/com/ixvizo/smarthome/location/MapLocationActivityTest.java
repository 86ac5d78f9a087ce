/*
 * Tests MapLocationActivity as opened by OPRN2MapNativeModule.goToChooseLocation. The map centres
 * on the device's last known location, or on a location given from JS. Dragging, zooming, locating
 * or searching moves the centre and updates the shown address, and save resolves the JS promise
 * with address and coordinates. setUp initialises the map SDK through
 * HomeLightingApplication.initBaidu before any MapView is built, and resumes a plain host activity
 * so the module can start the page from it. The device position is set by granting location
 * permissions and giving the shadow LocationManager a last known GPS fix.
 */
package com.ixvizo.smarthome.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvizo.smarthome.HomeLightingApplication;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.rn2native.OPRN2MapNativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapLocationActivityTest {
    private ReactApplicationContext react;
    private Activity host;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        HomeLightingApplication.initBaidu(app);
        react = new ReactApplicationContext(app);
        react.initializeWithInstance(new CatalystInstance(Collections.singletonList(new OPRN2MapNativeModule(react))));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        react.onHostResume(host);
    }

    /**
     * Grants both location permissions and sets a GPS fix with 12 m accuracy, stamped with the
     * current time, as the last known location.
     */
    private static void deviceAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** JS goToChooseLocation(args), then the page it opened, set up, with the main thread idle. */
    private JSStandIn.Call choose(String args, MapLocationActivity[] page) {
        // The page is handed back through the one-element array because the method already returns
        // the Call, whose result the save test reads after the page acts.
        JSStandIn.Call call = JSStandIn.call(react, "OPRN2MapNativeModule", "goToChooseLocation", "[" + args + "]");
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(MapLocationActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the intent the module started from host, so the JS arguments reach the page
        // as extras.
        page[0] = Robolectric.buildActivity(MapLocationActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private static MapStatus status(Activity page) {
        return ((MapView) page.findViewById(R.id.bmapView)).getMap().getMapStatus();
    }

    private static String shown(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_location)).getText().toString();
    }

    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromJsLocatingOnceOrOnTheGivenPoint() {
        deviceAt(39.9165, 116.3970);
        MapLocationActivity[] page = new MapLocationActivity[1];
        choose("{\"pageTitle\":\"Home\"}", page);
        // Permissions were granted beforehand, so the page must not request any.
        assertNull(shadowOf(page[0]).getLastRequestedPermission());
        assertEquals("Home", ((TextView) page[0].findViewById(R.id.tv_title)).getText().toString());
        // Without a location in the arguments the page centres on the device fix at zoom 18. With
        // one, as below, it centres there at zoom 21 and shows the given address.
        assertEquals(39.9165, status(page[0]).target.latitude, 1e-9);
        assertEquals(18f, status(page[0]).zoom, 0f);
        assertEquals("北京市东城区景山前街4号故宫博物院", shown(page[0]));

        choose("{\"pageTitle\":\"Home\",\"address\":\"My place\",\"location\":{\"latitude\":31.2397,\"longitude\":121.4998}}", page);
        assertEquals(121.4998, status(page[0]).target.longitude, 1e-9);
        assertEquals(21f, status(page[0]).zoom, 0f);
        assertEquals("My place", shown(page[0]));
    }

    @Test
    public void movingTheMapLooksUpTheCentreZoomsAndLocates() {
        deviceAt(39.9165, 116.3970);
        MapLocationActivity[] page = new MapLocationActivity[1];
        choose("{\"pageTitle\":\"Home\"}", page);
        MapView map = page[0].findViewById(R.id.bmapView);
        long t = SystemClock.uptimeMillis();
        // A drag at x 500 from y 3000 to y 300 must move the centre from latitude 39.9165 to about
        // 39.905 (within 0.001), and the address shown is looked up for the new centre.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 3000, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39.905, status(page[0]).target.latitude, 0.001);
        assertEquals("北京市东城区东长安街天安门广场", shown(page[0]));

        // Each zoom click changes the zoom by one: from 18, two increases give 20 and one decrease
        // gives 19.
        click(page[0], R.id.iv_scale_big);
        click(page[0], R.id.iv_scale_big);
        assertEquals(20f, status(page[0]).zoom, 0f);
        click(page[0], R.id.iv_scale_small);
        assertEquals(19f, status(page[0]).zoom, 0f);

        // Locate returns the centre to the device fix and shows its address again.
        click(page[0], R.id.iv_locate);
        assertEquals(39.9165, status(page[0]).target.latitude, 1e-9);
        assertEquals("北京市东城区景山前街4号故宫博物院", shown(page[0]));
    }

    @Test
    public void searchOpensForTheCityAndThePickedPlaceIsCentred() {
        deviceAt(39.9165, 116.3970);
        MapLocationActivity[] page = new MapLocationActivity[1];
        choose("{\"pageTitle\":\"Home\"}", page);
        click(page[0], R.id.iv_search);
        // Search is started for a result, with the city of the current place as the "city" extra.
        Intent search = shadowOf(page[0]).getNextStartedActivityForResult().intent;
        assertEquals("北京市", search.getStringExtra("city"));

        SearchPoiActivity searchPage = Robolectric.buildActivity(SearchPoiActivity.class, search).setup().get();
        ((EditText) searchPage.findViewById(R.id.et_input)).setText("宫门");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = searchPage.findViewById(R.id.lv_poi);
        shadowOf(list).populateItems();
        assertEquals("北京市海淀区新建宫门路19号",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_poi_address)).getText().toString());
        shadowOf(list).performItemClick(0);
        // Robolectric does not send the result back on its own, so the search page's result code
        // and intent are passed to the map page through receiveResult.
        shadowOf(page[0]).receiveResult(search, shadowOf(searchPage).getResultCode(), shadowOf(searchPage).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(116.2755, status(page[0]).target.longitude, 1e-9);
        // The picked place becomes the centre, and the shown text begins with its address,
        // followed by more text.
        assertEquals("北京市海淀区新建宫门路19号颐和园", shown(page[0]));
    }

    @Test
    public void saveResolvesThePlaceOrShowsTheHint() {
        deviceAt(39.9165, 116.3970);
        MapLocationActivity[] page = new MapLocationActivity[1];
        JSStandIn.Call call = choose("{\"pageTitle\":\"Home\"}", page);
        // Save resolves the promise with the shown address and the centre coordinates, then
        // finishes the page; 116.3970 appears in the JSON as 116.397.
        click(page[0], R.id.tv_save);
        assertEquals("resolved {\"address\":\"北京市东城区景山前街4号故宫博物院\",\"location\":{\"latitude\":39.9165,\"longitude\":116.397}}",
                call.result());
        assertTrue(page[0].isFinishing());

        // With a fix at (0.5, 0.5), save is refused: the promise stays pending, the
        // tips_select_correct_location toast shows and the page stays open.
        deviceAt(0.5, 0.5);
        call = choose("{\"pageTitle\":\"Home\"}", page);
        click(page[0], R.id.tv_save);
        assertEquals("pending", call.result());
        assertEquals(page[0].getString(R.string.tips_select_correct_location), ShadowToast.getTextOfLatestToast());
        assertFalse(page[0].isFinishing());
    }

    @Test
    public void locationPermissionIsAskedAndARefusalIsShown() {
        // Opened directly, with location permissions not granted, so the page asks for them,
        // ACCESS_FINE_LOCATION first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapLocationActivity.class);
        MapLocationActivity page = Robolectric.buildActivity(MapLocationActivity.class, intent).setup().get();
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // Request code 1 with both permissions denied shows the refusal toast, and afterwards the
        // zoom-in click leaves the zoom as it was.
        page.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(page.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast());
        float zoom = status(page).zoom;
        click(page, R.id.iv_scale_big);
        assertEquals(zoom, status(page).zoom, 0f);

        // a place picked from the search still shows while the map was never set up
        click(page, R.id.iv_search);
        // The search page is not run here, so the result is built by hand. The "poi" extra carries
        // an address and location, and the page shows just that address.
        PoiInfo poi = new PoiInfo();
        poi.address = "北京市海淀区新建宫门路19号";
        poi.location = new LatLng(39.9999, 116.2755);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("poi", poi));
        assertEquals("北京市海淀区新建宫门路19号", shown(page));
    }
}

/*
 * Drives one RoomMapView through the UIManager calls a JS bundle would make, inside a Robolectric
 * Activity hosting a ReactRootView, and hands the resulting MapViewContainer to tests. The
 * constructor creates and mounts the view. update, command, tap and drag each end with frame(),
 * which drains the main looper and draws the view so that posted work settles before a test
 * asserts. events() reads back what the view sent to JS by filtering the messages JSStandIn
 * recorded since the constructor cleared them, so one host serves one test.
 */
package com.ixvizo.room.mapview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixvizo.oprnbase.base.OPRNBaseApplication;
import com.ixvizo.room.mapview.view.MapViewContainer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// A RoomMapView made by JS calls to the app's React host (UIManager.createView), in an Activity.
class MapViewHost {
    final Activity activity;
    final ReactContext reactContext;
    final MapViewContainer view;
    final int tag;

    MapViewHost(String props) {
        // Clearing recorded messages first keeps events() limited to what this view sends.
        JSStandIn.clear();
        ReactInstanceManager manager = OPRNBaseApplication.getInstance().getReactNativeHost().getReactInstanceManager();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onHostResume(activity);
        ReactRootView rootView = new ReactRootView(activity);
        activity.setContentView(rootView);
        rootView.startReactApplication(manager, "RoomMapPage", null);
        reactContext = manager.getCurrentReactContext();
        int rootTag = rootView.getRootViewTag();
        // The map view's tag is taken as the one right after the root's. resolveView below casts
        // whatever view holds that tag.
        tag = rootTag + 1;
        ui("createView", "[" + tag + ",\"RoomMapView\"," + rootTag + "," + props + "]");
        // setChildren mounts the created view under the root, so it gets laid out in the Activity.
        ui("setChildren", "[" + rootTag + ",[" + tag + "]]");
        view = (MapViewContainer) reactContext.getNativeModule(UIManagerModule.class).resolveView(tag);
        frame();
    }

    // An 800x400 PNG map image in the app's cache.
    static String mapFile() throws Exception {
        File file = new File(OPRNBaseApplication.getInstance().getCacheDir(), "room-map.png");
        ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    void ui(String method, String json) {
        JSStandIn.call(reactContext, "UIManager", method, json);
    }

    void update(String props) {
        ui("updateView", "[" + tag + ",\"RoomMapView\"," + props + "]");
        frame();
    }

    void command(String name, String args) {
        // The command name is quoted into the JSON array, and args must already be a JSON array:
        // command("enterPointAdjustmentMode", "[]") sends [tag,"enterPointAdjustmentMode",[]].
        ui("dispatchViewManagerCommand", "[" + tag + ",\"" + name + "\"," + args + "]");
        frame();
    }

    // Runs the main looper and draws the view, as the screen would.
    void frame() {
        // Idling before the draw runs the work the UIManager calls posted. Idling after it runs
        // anything the draw posted. The view needs a non-zero size here, since Bitmap.createBitmap
        // rejects a zero width or height.
        ShadowLooper.idleMainLooper();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    // Waits (real time: image decoding and the map's animations run on the clock) until the map
    // reported its initial scale and for millis more.
    void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long limit = end + 30000; // a cold JVM decodes slowly
        // Loops in 20 ms steps while the minimum time has not passed or no initial-scale event has
        // arrived, but never past 30 s beyond that minimum. waitFor(600) lasts at least 600 ms and
        // at most about 30.6 s, and it returns without failing on timeout.
        while ((System.currentTimeMillis() < end || events("onMapViewInitializeScale").isEmpty()) && System.currentTimeMillis() < limit) {
            Thread.sleep(20);
            frame();
        }
        frame(); // the frame after the map got ready places the markers
    }

    // JS payloads of this view's events of that name.
    List<String> events(String name) {
        List<String> payloads = new ArrayList<>();
        for (JSStandIn.Message m : JSStandIn.messages()) {
            // The tag arrives as a Double, so it is compared after intValue(). args[1] is the
            // event name and args[2] its payload, kept in arrival order.
            if (m.method.equals("receiveEvent") && ((Double) m.args[0]).intValue() == tag && m.args[1].equals(name)) {
                payloads.add(JSStandIn.toJson(m.args[2]));
            }
        }
        return payloads;
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Advancing the looper clock by 400 ms lets delayed work posted by the touch handling run
        // before the frame.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        frame();
    }

    /**
     * Sends to the given target, not necessarily the map view, with one midway move: drag(overlay,
     * 150, 300, 47, -47) passes (173.5, 276.5), reaches (197, 253) and lifts there.
     */
    void drag(View target, float x, float y, float dx, float dy) {
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + dx, y + dy));
        frame();
    }

    private void touch(int action, float x, float y) {
        view.dispatchTouchEvent(event(action, x, y));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}

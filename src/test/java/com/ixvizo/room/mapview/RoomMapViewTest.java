/*
 * Exercises the room map view end to end through MapViewHost. Each test opens a map from an image
 * file or URL, drives it with prop updates, commands, taps and drags, and checks both the native
 * view tree and the event payloads sent to JS. Expected positions come from the fixed CENTER_CROP
 * scale, converting between map and view coordinates with SCALE and the map's left edge. Payload
 * numbers are rounded so float results can be compared with exact JSON strings.
 */
package com.ixvizo.room.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.IMarkerView;
import com.ixvizo.room.mapview.view.MapContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.addMarker.AddMarkerView;
import com.ixvizo.room.mapview.view.aggMarker.AggMarkerView;
import com.ixvizo.room.mapview.view.mapView.DispatchTouchMapViewContainer;
import com.ixvizo.room.mapview.view.moveMarker.MoveMarkerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// An 800x400 map in a 320x470 view: CENTER_CROP gives scale 1.175 and the map's left edge at -310
// (map x 280 is view x 19). Loading the image resets the view's modes, so the tests set them after.
@RunWith(RobolectricTestRunner.class)
public class RoomMapViewTest {
    private static final float SCALE = 1.175f;
    /**
     * A prop fragment without braces, spliced into the props object by open(): two markers and one
     * aggregate marker, all in room r1.
     */
    private static final String MARKERS = "\"maxZoomScale\":3,\"rooms\":[{\"id\":\"r1\",\"name\":\"Hall\"}],"
            + "\"markers\":[{\"id\":\"m1\",\"x\":280,\"y\":120,\"GpNo\":\"r1\"},{\"id\":\"m2\",\"x\":440,\"y\":320,\"GpNo\":\"r1\"}],"
            + "\"aggMarkers\":[{\"id\":\"r1\",\"x\":300,\"y\":200,\"title\":\"Hall\",\"count\":2}]";

    private MapViewHost open(String props) throws Exception {
        // waitFor(0) returns as soon as the initial scale has been reported, with no extra delay.
        MapViewHost host = new MapViewHost("{\"backgroundImageUrl\":\"" + MapViewHost.mapFile() + "\"," + props + "}");
        host.waitFor(0);
        return host;
    }

    // JS payloads with numbers to 3 decimals (the map computes in float)
    private static String rounded(List<String> payloads) {
        // Only numbers with a decimal point are rewritten, so integers pass through unchanged.
        // 1.17499995 becomes 1.175, and 320.0 becomes 320, because toPlainString writes out the
        // 3.2E+2 that stripTrailingZeros would otherwise show.
        Matcher m = Pattern.compile("-?\\d+\\.\\d+").matcher(payloads.toString());
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, new BigDecimal(m.group()).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        }
        return m.appendTail(sb).toString();
    }

    private static DispatchTouchMapViewContainer layer(MapViewHost host) {
        return host.view.getMapContainer().getDispatchTouchMapViewContainer();
    }

    private static float viewX(MapViewHost host, float mapX) {
        // Holds only while the map is at SCALE. It reads the live left edge, so it stays right
        // after panning: map x 300 at the initial position is -310 + 352.5 = 42.5.
        return host.view.getMapContainer().getMapView().getMatrixRect().left + mapX * SCALE;
    }

    @Test
    public void job1_showsMapFromUrlAndReportsInitialScale() throws Exception {
        File png = new File(MapViewHost.mapFile());
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/map.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length());
            exchange.getResponseBody().write(Files.readAllBytes(png.toPath()));
            exchange.close();
        });
        server.start();
        try {
            MapViewHost host = new MapViewHost("{\"backgroundImageUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/map.png\",\"maxZoomScale\":3}");
            host.waitFor(0);
            assertTrue(host.view.getContext() instanceof ThemedReactContext);
            IMapImageView map = host.view.getMapContainer().getMapView();
            assertEquals(800, map.getDrawable().getIntrinsicWidth());
            assertEquals(SCALE, map.getDrawableScale(), 1e-4);
            assertEquals(-310, map.getMatrixRect().left, 1e-3);
            // Exactly one initial-scale event is expected, with its float scale rounded to 1.175.
            assertEquals("[{\"scale\":1.175}]", rounded(host.events("onMapViewInitializeScale")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void job2_markersAndAggregateMarkersAddRemoveUpdateTap() throws Exception {
        MapViewHost host = open(MARKERS);
        DispatchTouchMapViewContainer layer = layer(host);
        AggMarkerView room = MapViewHelp.findAggMarkerView(layer, "r1");
        // With aggregate mode on at load, the room's aggregate marker shows and its individual
        // markers stay hidden.
        assertEquals(View.VISIBLE, room.getVisibility());
        assertEquals(View.GONE, MapViewHelp.findMarkerView(layer, "m1").getView().getVisibility());

        // The map's height of 400 times SCALE fills the 470 view exactly, so map y 200 is view y
        // 235 with no vertical offset.
        host.tap(viewX(host, 300), 235); // the room's aggregate marker opens its lights, centred on it
        host.waitFor(600);
        assertEquals(300, host.view.getMapContainer().getMapView().getCenter().x, 0.5);
        assertFalse(layer.isAggMarkerMode);
        assertEquals(View.GONE, room.getVisibility());
        IMarkerView m1 = MapViewHelp.findMarkerView(layer, "m1");
        assertEquals(View.VISIBLE, m1.getView().getVisibility());
        // viewX is evaluated after the recentring pan, and 141 is map y 120 times SCALE, so this
        // tap lands on m1.
        host.tap(viewX(host, 280), 141);
        assertTrue(m1.getMarker().isActive);

        // The update replaces the marker list: m1 moves, m2 is dropped and m3 is added, leaving
        // two marker views.
        host.update("{\"markers\":[{\"id\":\"m1\",\"x\":320,\"y\":120,\"GpNo\":\"r1\"},{\"id\":\"m3\",\"x\":350,\"y\":50,\"GpNo\":\"r1\"}]}");
        assertEquals(2, MapViewHelp.getAllMarkerViews(layer).size());
        assertNull(MapViewHelp.findMarkerView(layer, "m2"));
        assertNotNull(MapViewHelp.findMarkerView(layer, "m3"));
        // A marker view sits 20 px left of its map point, so its translation is the point's view x
        // minus 20.
        assertEquals(viewX(host, 320) - 20, MapViewHelp.findMarkerView(layer, "m1").getView().getTranslationX(), 0.01);
    }

    @Test
    public void job3_tapAddsMarkerOfChosenRoomAndMovesSelectedMarker() throws Exception {
        MapViewHost host = open(MARKERS);
        // Set after loading because loading resets the modes. With aggregate mode off, a tap on
        // empty map opens the room chooser.
        host.update("{\"aggMarkerMode\":false}");
        host.tap(100, 300);
        // The chooser is expected as the container's last child. The extra frame gives it a
        // layout, so its widths are real.
        AddMarkerView chooser = (AddMarkerView) host.view.getChildAt(host.view.getChildCount() - 1);
        host.frame();
        assertEquals(280, chooser.getChildAt(0).getWidth()); // the card's own 280dp
        ViewGroup rooms = chooser.findViewById(R.id.recyclelist);
        assertEquals("Hall", ((TextView) rooms.getChildAt(0)).getText().toString());
        rooms.getChildAt(0).performClick();
        List<Marker> markers = layer(host).markers;
        // The new marker is appended after m1 and m2, hence index 2.
        Marker added = markers.get(2);
        assertEquals("r1", added.GpNo);
        // The new marker stores map coordinates: view (100, 300) becomes ((100 + 310) / SCALE, 300
        // / SCALE), about (348.9, 255.3).
        assertEquals(410 / SCALE, added.x, 1e-3);
        assertEquals(300 / SCALE, added.y, 1e-3);
        assertNull(chooser.getParent());

        host.update("{\"moveMarkerMode\":true}");
        // View (19, 141) is m1's point at map (280, 120), which selects it for moving.
        host.tap(19, 141);
        assertEquals("m1", layer(host).currentMoveMarker.id);
        host.tap(200, 100);
        MoveMarkerView confirm = (MoveMarkerView) host.view.getChildAt(host.view.getChildCount() - 1);
        confirm.findViewById(R.id.yes).performClick();
        // markers is the list fetched earlier, and m1 is still at index 0. View (200, 100) maps to
        // (510 / SCALE, 100 / SCALE).
        assertEquals(510 / SCALE, markers.get(0).x, 1e-3);
        assertEquals(100 / SCALE, markers.get(0).y, 1e-3);
        assertNull(layer(host).currentMoveMarker);
    }

    @Test
    public void job4_pointAdjustmentMovesMarkersAndReportsNewCoordinates() throws Exception {
        MapViewHost host = open(MARKERS);
        host.view.findViewById(R.id.pointAdjustment).performClick();
        assertEquals(1, host.events("onMapViewPointAdjustmentStart").size());

        host.command("enterPointAdjustmentMode", "[]");
        MapContainer mapContainer = host.view.getMapContainer();
        View overlay = mapContainer.getAdjustmentDispatchTouchMapViewContainer();
        assertEquals(View.GONE, mapContainer.getMapToolsView().getVisibility());
        View finish = overlay.findViewById(R.id.finishBtn);
        // Finish stays disabled until a drag has moved the points.
        assertFalse(finish.isEnabled());

        host.drag(overlay, 150, 300, 47, -47); // 40 map pixels right and up
        assertTrue(finish.isEnabled());
        finish.performClick();
        // Both markers shift by the same +40 and -40 map units: m1 goes from (280, 120) to (320,
        // 80), and m2 from (440, 320) to (480, 280).
        assertEquals("[{\"markers\":[{\"id\":\"m1\",\"GpNo\":\"r1\",\"x\":280,\"y\":120,\"newX\":320,\"newY\":80},"
                + "{\"id\":\"m2\",\"GpNo\":\"r1\",\"x\":440,\"y\":320,\"newX\":480,\"newY\":280}]}]",
                rounded(host.events("onMapViewPointAdjustmentEnd")));

        host.command("exitPointAdjustmentMode", "[]");
        // Exiting detaches the overlay and shows the tools again.
        assertNull(overlay.getParent());
        assertEquals(View.VISIBLE, mapContainer.getMapToolsView().getVisibility());
    }

    @Test
    public void job5_toolsZoomOverviewLocateAndLightMode() throws Exception {
        MapViewHost host = open(MARKERS);
        host.update("{\"canZoomIn\":true}");
        IMapImageView map = host.view.getMapContainer().getMapView();
        PointF center = map.getCenter();
        host.view.findViewById(R.id.zoomOut).performClick();
        host.waitFor(600);
        assertEquals(SCALE + 1, map.getDrawableScale(), 1e-3); // a third of the maximum 3, about the centre
        assertEquals(center.x, map.getCenter().x, 0.5);
        host.view.findViewById(R.id.zoomIn).performClick();
        host.waitFor(600);
        // The control with id zoomOut raised the scale by 1, and the one with id zoomIn takes it
        // back to SCALE.
        assertEquals(SCALE, map.getDrawableScale(), 1e-3);

        View opened = host.view.findViewById(R.id.opendSamllMapView);
        host.view.findViewById(R.id.closedSmallMapView).performClick();
        host.frame();
        assertEquals(View.VISIBLE, opened.getVisibility());
        host.view.findViewById(R.id.closeSmallMapViewButton).performClick();
        assertEquals(View.GONE, opened.getVisibility());

        host.view.findViewById(R.id.startLocation).performClick();
        // The location event carries an empty payload, so it is compared without rounding.
        assertEquals("[{}]", host.events("onMapViewLocation").toString());

        host.view.findViewById(R.id.lightMode).performClick();
        // One click switches the shade from light to dark, and the label follows.
        assertFalse(layer(host).shadeView.isLight);
        assertEquals("Dark", ((TextView) host.view.findViewById(R.id.lightText)).getText().toString());
    }

    @Test
    public void job6_eventsReachJsWithTheViewTagUnderExportedNames() throws Exception {
        MapViewHost host = open(MARKERS);
        host.view.findViewById(R.id.startLocation).performClick();
        host.view.findViewById(R.id.pointAdjustment).performClick();
        host.command("enterPointAdjustmentMode", "[]");
        View overlay = host.view.getMapContainer().getAdjustmentDispatchTouchMapViewContainer();
        host.drag(overlay, 150, 300, 10, 10);
        overlay.findViewById(R.id.finishBtn).performClick();

        // The manager is built only to read its exported event table. The loop passes only if each
        // of the four names maps to itself as registrationName and was raised exactly once under
        // this view's tag by the steps above.
        Map<String, Object> exported = new RoomMapViewManager().getExportedCustomDirectEventTypeConstants();
        assertEquals(4, exported.size());
        for (String name : exported.keySet()) {
            assertEquals(name, ((Map<?, ?>) exported.get(name)).get("registrationName"));
            assertEquals(name, 1, host.events(name).size());
        }
    }
}

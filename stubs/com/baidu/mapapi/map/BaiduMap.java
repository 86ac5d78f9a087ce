// Stand-in for the Baidu Map SDK's BaiduMap: keeps the map status (centre, zoom within its limits)
// and reports every change to the status listener; no tiles are drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private float maxZoom = 21f;
    private float minZoom = 4f;
    private OnMapStatusChangeListener listener;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;

    BaiduMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
        status = new MapStatus(status.target, clamp(status.zoom));
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.listener = listener;
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.applyTo(status);
        change(new MapStatus(next.target, clamp(next.zoom)), OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    /**
     * The data is only stored, and setMyLocationEnabled only sets a flag. Nothing is drawn,
     * whereas the real map shows a location marker here once enabled.
     */
    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    /** A drag on the map view: start, then the moves, then finish, as the gesture goes. */
    void gesture(int phase, float dxPx, float dyPx) {
        if (phase == 0) {
            if (listener != null) {
                listener.onMapStatusChangeStart(status, OnMapStatusChangeListener.REASON_GESTURE);
            }
        } else if (phase == 1) {
            double degPerPx = 360.0 / (256.0 * Math.pow(2, status.zoom));
            double lat = status.target.latitude + dyPx * degPerPx * Math.cos(Math.toRadians(status.target.latitude));
            double lng = status.target.longitude - dxPx * degPerPx;
            status = new MapStatus(new LatLng(Math.max(-85, Math.min(85, lat)), lng), status.zoom);
            if (listener != null) {
                listener.onMapStatusChange(status);
            }
        } else if (listener != null) {
            listener.onMapStatusChangeFinish(status);
        }
    }

    private void change(MapStatus next, int reason) {
        if (listener != null) {
            listener.onMapStatusChangeStart(status, reason);
        }
        status = next;
        if (listener != null) {
            listener.onMapStatusChange(status);
            listener.onMapStatusChangeFinish(status);
        }
    }

    private float clamp(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}

/*
 * Static helpers for the map views. One group reconciles incoming marker or aggregate-marker data
 * with the marker child views. It returns what to add or remove, and as a side effect gives each
 * matched view the new data and invalidates it. Other helpers convert screen points into unscaled
 * drawable coordinates, compute the bounds of a marker list and a marker's relative position
 * inside them, and group or filter markers. The view lookups scan only the direct children of
 * IMapViewParent.getMapViewParent(), matching by type.
 */
package com.ixvizo.room.mapview.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.ixvizo.room.mapview.model.AggMarker;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.model.Room;
import com.ixvizo.room.mapview.view.aggMarker.AggMarkerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

//类似util帮助类
public class MapViewHelp {

    /**
     * A marker counts as already shown when some view has the same id and the same url, with a
     * null url treated as empty. For example, views {A:u1} and incoming {A:u1, A:u2, B} return
     * [A:u2, B], and the A:u1 view takes the new A:u1 data. Only the first matching view is
     * updated, because of the break.
     */
    public static ArrayList<Marker> calculateNeedAddMarkerViews(List<IMarkerView> markerViewLists, List<Marker> perssMarkers) {
        ArrayList<Marker> needAddMarkerViews = new ArrayList<>();

        for (int j = 0; j < perssMarkers.size(); j++) {
            Marker perssMarker = perssMarkers.get(j);
            boolean isToAdd = true;

            for (int k = 0; k < markerViewLists.size(); k++) { //单灯
                IMarkerView markerView = markerViewLists.get(k);
                String perssMarkerUlr = perssMarker.url != null ? perssMarker.url : "";
                String markerViewUrl = markerView.getMarker().url != null ? markerView.getMarker().url : "";
                if (perssMarker.id.equals(markerView.getMarker().id) && markerViewUrl.equals(perssMarkerUlr)) {
                    isToAdd = false;
                    markerView.setMarker(perssMarker);
                    //update view
                    markerView.getView().invalidate();
                    break;
                }
            }
            if (isToAdd) {
                needAddMarkerViews.add(perssMarker);
            }
        }

        return needAddMarkerViews;
    }

    /**
     * Counterpart of calculateNeedAddMarkerViews with the same id-and-url match. Views with no
     * incoming match are returned, so an empty incoming list returns every view. Calling both
     * methods updates and invalidates each matched view twice.
     */
    public static ArrayList<IMarkerView> calculateNeedRemoveMarkerViews(List<IMarkerView> markerViewLists, List<Marker> perssMarkers) {
        ArrayList<IMarkerView> needRemoveMarkerViews = new ArrayList<>();
        for (int k = 0; k < markerViewLists.size(); k++) { //单灯
            IMarkerView markerView = markerViewLists.get(k);

            boolean isToRemove = true;
            for (int j = 0; j < perssMarkers.size(); j++) {
                Marker perssMarker = perssMarkers.get(j);
                String perssMarkerUlr = perssMarker.url != null ? perssMarker.url : "";
                String markerViewUrl = markerView.getMarker().url != null ? markerView.getMarker().url : "";
                if (perssMarker.id.equals(markerView.getMarker().id) && markerViewUrl.equals(perssMarkerUlr)) {
                    isToRemove = false;
                    markerView.setMarker(perssMarker);
                    //update view
                    markerView.getView().invalidate();
                    break;
                }
            }


            if (isToRemove) {
                needRemoveMarkerViews.add(markerView);
            }

        }

        return needRemoveMarkerViews;
    }

    /**
     * Matches on id alone. Null views, and views without an AggMarker, never match, so their data
     * is reported for adding.
     */
    public static ArrayList<AggMarker> calculateNeedAddAggMarkerViews(List<AggMarkerView> markerViewLists, List<AggMarker> perssMarkers) {
        ArrayList<AggMarker> needAddMarkerViews = new ArrayList<>();

        for (int j = 0; j < perssMarkers.size(); j++) {
            AggMarker perssMarker = perssMarkers.get(j);

            boolean isToAdd = true;

            for (int k = 0; k < markerViewLists.size(); k++) { //单灯
                AggMarkerView markerView = markerViewLists.get(k);

                if (markerView != null && markerView.getAggMarker() != null &&
                        perssMarker.id.equals(markerView.getAggMarker().id)) {
                    isToAdd = false;
                    markerView.setAggMarker(perssMarker);
                    //update view
                    markerView.invalidate();
                    break;
                }
            }
            if (isToAdd) {
                needAddMarkerViews.add(perssMarker);
            }

        }

        return needAddMarkerViews;
    }

    /**
     * A null view, or one without an AggMarker, never matches, so it always ends up in the
     * returned list. An empty incoming list returns every view.
     */
    public static ArrayList<AggMarkerView> calculateNeedRemoveAggMarkerViews(List<AggMarkerView> markerViewLists, List<AggMarker> perssMarkers) {
        ArrayList<AggMarkerView> needRemoveMarkerViews = new ArrayList<>();


        for (int k = 0; k < markerViewLists.size(); k++) { //单灯
            AggMarkerView markerView = markerViewLists.get(k);

            boolean isToRemove = true;
            for (int j = 0; j < perssMarkers.size(); j++) {
                AggMarker perssMarker = perssMarkers.get(j);
                if (markerView != null &&
                        markerView.getAggMarker() != null &&
                        markerView.getAggMarker().id.equals(perssMarker.id)) {
                    isToRemove = false;
                    markerView.setAggMarker(perssMarker);
                    markerView.invalidate();
                    break;
                }
            }


            if (isToRemove) {
                needRemoveMarkerViews.add(markerView);
            }

        }

        return needRemoveMarkerViews;
    }

    /**
     * Both branches of each test give point minus the rect's left or top edge, because abs(left) +
     * x equals x - left when left is negative. Dividing by the drawable scale then removes the
     * zoom. Example: left = -100, top = 50, scale = 2 and point (300, 250) give ((300 + 100) / 2,
     * (250 - 50) / 2) = (200, 100).
     */
    public static PointF transfromScreenPointToMapViewPointF(PointF point, IMapImageView markerViewsParent) {
        RectF mapDrawableRect = markerViewsParent.getMatrixRect();
        float drawableScale = markerViewsParent.getDrawableScale();
        float x = point.x;
        float y = point.y;
        if (mapDrawableRect.left < 0) {
            x = Math.abs(mapDrawableRect.left) + point.x;
        } else {
            x = point.x - mapDrawableRect.left;
        }

        if (mapDrawableRect.top < 0) {
            y = Math.abs(mapDrawableRect.top) + point.y;
        } else {
            y = point.y - mapDrawableRect.top;
        }


        x = x / drawableScale;
        y = y / drawableScale;


        // Used only to build the debug log line; it does not change the result.
        StringBuffer oldStateStr = new StringBuffer();

        Log.d("netlog-", "transfromScreenPointToMapViewPointF:" + oldStateStr
                .append("x:").append(x)
                .append(",")
                .append("y:").append(y)
                .append(",")
                .append("point.x:").append(point.x)
                .append(",")
                .append("point.y:").append(point.y)
                .append(",")
                .append("drawableScale:").append(drawableScale)
                .append(",")
                .append("matrixRect:").append(mapDrawableRect.toString())
                .append(",")

        );

        return new PointF(x, y);
    }

    /**
     * Returns the marker's x and y as fractions of the rect's width and height; both branches
     * reduce to (x - left) / (right - left). Example: left = -10, right = 90 and x = 40 give 50 /
     * 100 = 0.5. It reads marker.x and y, while getRectFromMarkers builds bounds from oldX and
     * oldY. A rect with zero width or height gives NaN or Infinity under float division.
     */
    public static PointF getCurrentMarkerPostionScaleRatioFromRectMarkers(Marker currentMarker, RectF rectFMarkers) {
        float currentMarkerX = currentMarker.x;
        float currentMarkerY = currentMarker.y;
        float allMarkerWidth = rectFMarkers.right;
        float allMarkerHeight = rectFMarkers.bottom;

        float markerPostionX = 0;
        float markerPostionY = 0;
        if (rectFMarkers.left < 0) {
            markerPostionX = (currentMarkerX + Math.abs(rectFMarkers.left));
            allMarkerWidth = (allMarkerWidth + Math.abs(rectFMarkers.left));
        } else {
            markerPostionX = (currentMarkerX - rectFMarkers.left);
            allMarkerWidth = (allMarkerWidth - rectFMarkers.left);
        }

        if (rectFMarkers.top < 0) {
            markerPostionY = (currentMarkerY + Math.abs(rectFMarkers.top));
            allMarkerHeight = (allMarkerHeight + Math.abs(rectFMarkers.top));
        } else {
            markerPostionY = (currentMarkerY - rectFMarkers.top);
            allMarkerHeight = (allMarkerHeight - rectFMarkers.top);
        }


        return new PointF(markerPostionX / allMarkerWidth, markerPostionY / allMarkerHeight);
    }


    /**
     * Bounding box of oldX and oldY over the markers, skipping those whose CreateByType is 1. A
     * null or empty list, or one where every marker is skipped, gives (0, 0, 0, 0). With isOffset,
     * the box is moved so that left and top are 0, leaving width and height in right and bottom.
     * Example: x from -5 to 15 and y from 10 to 30 give (-5, 10, 15, 30), which becomes (0, 0, 20,
     * 20).
     */
    public static RectF getRectFromMarkers(List<Marker> markers, boolean isOffset) {
        boolean isFindedMarker = false;
        RectF rectF = new RectF();
        rectF.left = 0;
        rectF.top = 0;
        rectF.right = 0;
        rectF.bottom = 0;
        if (markers == null || markers.size() == 0)
            return rectF;
        for (int i = 0; i < markers.size(); ++i) {
            Marker marker = markers.get(i);

            if (marker.CreateByType == 1){ //虚拟灯
                continue;
            }

            // The first counted marker sets all four edges, so the origin is not pulled into the
            // bounds.
            if (!isFindedMarker) {
                rectF.left = marker.oldX;
                rectF.top = marker.oldY;
                rectF.right = marker.oldX;
                rectF.bottom = marker.oldY;
                isFindedMarker = true;
            }
            if (marker.oldX < rectF.left) {
                rectF.left = marker.oldX;
            }
            if (marker.oldY < rectF.top) {
                rectF.top = marker.oldY;
            }
            if (marker.oldX > rectF.right) {
                rectF.right = marker.oldX;
            }
            if (marker.oldY > rectF.bottom) {
                rectF.bottom = marker.oldY;
            }
        }

        if (isOffset) {
            // Shift the bounds so that the rect starts at (0, 0)
            float left = rectF.left;
            float top = rectF.top;

            // Both branches subtract the original left value, and the top branches likewise
            // subtract top.
            if (left < 0) {
                rectF.left = rectF.left + Math.abs(left);
                rectF.right = rectF.right + Math.abs(left);
            } else {
                rectF.left = rectF.left - left;
                rectF.right = rectF.right - left;
            }

            if (top < 0) {
                rectF.top = rectF.top + Math.abs(top);
                rectF.bottom = rectF.bottom + Math.abs(top);
            } else {
                rectF.top = rectF.top - top;
                rectF.bottom = rectF.bottom - top;
            }
        }

        return rectF;
    }


    /**
     * Returns null for a null context or for any context that is not a ThemedReactContext.
     */
    public static Activity getCurrentActiviy(Context context) {
        Activity currentActivity = null;
        if (context != null && (context instanceof ThemedReactContext)) {
            ThemedReactContext themedReactContext = (ThemedReactContext) context;
            currentActivity = themedReactContext.getCurrentActivity();
        }
        return currentActivity;
    }


    /**
     * Groups markers by GpNo. Group order follows the HashSet's iteration order, not the input
     * order, while each group keeps the input order. Each distinct GpNo rescans the whole list.
     */
    public static List<List<Marker>> getGroupMarkers(List<Marker> markers) {
        List<List<Marker>> groups = new ArrayList<>();
        HashSet<String> groupNumbers = new HashSet<>();
        for (int i = 0; i < markers.size(); i++) {
            Marker m = markers.get(i);
            groupNumbers.add(m.GpNo);
        }

        Iterator<String> iterator = groupNumbers.iterator();
        while (iterator.hasNext()) {
            String gpno = iterator.next();
            List<Marker> group = new ArrayList<Marker>();
            for (int i = 0; i < markers.size(); i++) {
                Marker m = markers.get(i);
                if (gpno.equals(m.GpNo)) {
                    group.add(m);
                }
            }
            groups.add(group);
        }


        return groups;
    }

    /**
     * Only direct children are checked; a marker view nested inside another child view is not
     * found.
     */
    public static List<IMarkerView> getAllMarkerViews(IMapViewParent mapViewParent) {
        List<IMarkerView> result = new ArrayList<>();
        if (mapViewParent == null)
            return result;
        ViewGroup parentView = mapViewParent.getMapViewParent();
        if (parentView == null) return result;
        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = parentView.getChildAt(i);
            if (childAt instanceof IMarkerView) {
                result.add((IMarkerView) childAt);
            }
        }
        return result;
    }

    public static void removeAllMarkerViews(IMapViewParent mapViewParent) {
        if (mapViewParent == null)
            return;
        ViewGroup parentView = mapViewParent.getMapViewParent();
        if (parentView == null) return;
        int childCount = parentView.getChildCount();
        // Iterate backwards so removals don't shift the children still to visit
        for (int i = childCount - 1; i >= 0; i--) {
            View childAt = parentView.getChildAt(i);
            if (childAt instanceof IMarkerView) {
                parentView.removeView(childAt);
            }
        }
    }

    public static List<AggMarkerView> getAllAggMarkerViews(IMapViewParent mapViewParent) {
        List<AggMarkerView> result = new ArrayList<>();
        if (mapViewParent == null)
            return result;
        ViewGroup parentView = mapViewParent.getMapViewParent();
        if (parentView == null) return result;

        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = parentView.getChildAt(i);
            if (childAt instanceof AggMarkerView) {
                result.add((AggMarkerView) childAt);
            }
        }
        return result;
    }

    public static List<ISyncPositionView> getSyncPositionViews(IMapViewParent mapViewParent) {
        List<ISyncPositionView> result = new ArrayList<>();
        if (mapViewParent == null)
            return result;

        ViewGroup parentView = mapViewParent.getMapViewParent();
        if (parentView == null) return result;

        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = parentView.getChildAt(i);
            if (childAt instanceof ISyncPositionView) {
                result.add((ISyncPositionView) childAt);
            }
        }
        return result;
    }

    /**
     * Returns the first aggregate view, in child order, whose AggMarker id equals aggId, or null
     * when there is none.
     */
    public static AggMarkerView findAggMarkerView(IMapViewParent mapViewParent, String aggId) {
        AggMarkerView markerViewRes = null;

        if (mapViewParent == null)
            return markerViewRes;
        ViewGroup parent = mapViewParent.getMapViewParent();
        if (parent == null)
            return markerViewRes;

        List<AggMarkerView> aggMarkerViews = getAllAggMarkerViews(mapViewParent);
        for (int j = 0; j < aggMarkerViews.size(); ++j) {
            AggMarkerView markerView = aggMarkerViews.get(j);
            if (markerView.getAggMarker() != null && markerView.getAggMarker().id.equals(aggId)) {
                markerViewRes = markerView;
                break;
            }
        }
        return markerViewRes;
    }

    /**
     * Matches on id alone, ignoring url, so when views share an id the first child wins.
     */
    public static IMarkerView findMarkerView(IMapViewParent mapViewParent, String markerId) {
        IMarkerView markerViewRes = null;

        if (mapViewParent == null)
            return markerViewRes;
        ViewGroup parent = mapViewParent.getMapViewParent();
        if (parent == null)
            return markerViewRes;

        List<IMarkerView> markerViews = getAllMarkerViews(mapViewParent);
        for (int j = 0; j < markerViews.size(); ++j) {
            IMarkerView markerView = markerViews.get(j);
            if (markerView.getMarker().id.equals(markerId)) {
                markerViewRes = markerView;
                break;
            }
        }
        return markerViewRes;
    }


    /**
     * Returns null when there is no parent or parent view, but an empty list when no marker's GpNo
     * equals roomId.
     */
    public static List<Marker> getAllRoomMarkes(IMapViewParent mapViewParent, String roomId) {
        List<Marker> result = new ArrayList<>();
        if (mapViewParent == null)
            return null;
        ViewGroup parentView = mapViewParent.getMapViewParent();
        if (parentView == null) return null;
        List<IMarkerView> allMarkerViews = getAllMarkerViews(mapViewParent);

        for (int i = 0; i < allMarkerViews.size(); i++) {
            IMarkerView childAt = allMarkerViews.get(i);

            Marker m = childAt.getMarker();
            if (m.GpNo.equals(roomId)) result.add(m);
        }
        return result;
    }

    /**
     * Keeps only markers whose CreateByType is 0. getRectFromMarkers skips only type 1, so types
     * above 1 count toward the bounds there but are dropped here.
     */
    public static List<Marker> filterDesignSystemMarkers(List<Marker> allMarkers) {
        List<Marker> result = new ArrayList<>();
        if (allMarkers == null || allMarkers.size() == 0)
            return result;
        for (int k = 0; k < allMarkers.size(); k++) {
            Marker mk = allMarkers.get(k);
            if (mk.CreateByType == 0) { //大于0为空间扩散灯，否则为设计系统灯
                result.add(mk);
            }
        }
        return result;
    }

    public static void sendEventMessageToRN(MapViewContainer mapViewContainer, Event event) {
        mapViewContainer.dispatchRNEvent(event);
    }

    /**
     * Returns null for an empty id, a null list or no match; otherwise the first room with that
     * id.
     */
    public static Room findRoom(List<Room> rooms, String roomId) {
        if (TextUtils.isEmpty(roomId) || rooms == null)
            return null;
        Room dstRoom = null;
        for (int i = 0; i < rooms.size(); i++) {
            Room r = rooms.get(i);
            if (r.id.equals(roomId)) {
                dstRoom = r;
                break;
            }
        }
        return dstRoom;
    }

}

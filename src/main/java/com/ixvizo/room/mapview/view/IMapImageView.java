package com.ixvizo.room.mapview.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ixvizo.room.mapview.model.Polygon;
import com.ixvizo.room.mapview.view.listener.OnMapViewListener;

import java.util.List;

// The map image layer: shows the room map, pans and zooms it, and maps view to map coordinates.
public interface IMapImageView {
    void setEnableTranslate(boolean canTranslate);

    void setEnableScale(boolean canScale);

    void setEnableDoubleClickScale(boolean canDoubleClickScale);

    void setBackgroundImageUrl(String url);

    void setPolygons(List<Polygon> polygons);

    // the image's rectangle in view coordinates
    RectF getMatrixRect();

    float getDrawableScale();

    Drawable getDrawable();

    View getView();

    // the map point at the centre of the view
    PointF getCenter();

    void setMaxZoomScale(float scale);

    float getScaleMax();

    float getScaleMin();

    float getScaleAdaptive();

    void injectMapViewContainer(MapViewContainer mapViewContainer);

    void enterPointAdjustmentMode();

    void exitPointAdjustmentMode();

    void animationToPosition(double x, double y);

    void zoomIn(float x, float y, float scale);

    void zoomOut(float x, float y, float scale);

    void onAfterUpdateTransaction();

    void setOnMapViewListener(OnMapViewListener onMapViewListener);

    void setCanZoomIn(boolean canZoomIn);

    void setCanZoomOut(boolean canZoomOut);

    void setEnableSingleAddMarker(boolean enableSingleAddMarker);
}

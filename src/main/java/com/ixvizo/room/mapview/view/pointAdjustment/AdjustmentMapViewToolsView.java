/*
 * Shows the toolbar over the point-adjustment screen: two buttons zoom the main map and the
 * adjustment map together, and a finish button reports where the markers now sit. The two
 * containers must be injected before any click, because every listener reads them. On finish,
 * calculateMarkers gets the marker views from the adjustment container and turns each marker's
 * on-screen center into a point on the main map. The changed markers are sent to the React Native
 * side as an OnMapViewPointAdjustmentEndEvent carrying the main container's event id.
 */
package com.ixvizo.room.mapview.view.pointAdjustment;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.ixvizo.room.mapview.R;
import com.ixvizo.room.mapview.event.OnMapViewPointAdjustmentEndEvent;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.IMarkerView;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.ViewHelp;
import com.ixvizo.room.mapview.view.mapView.DispatchTouchMapViewContainer;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class AdjustmentMapViewToolsView extends LinearLayoutCompat {

    /**
     * Because inflate is called with attachToRoot true, the value returned is this layout itself,
     * so findViewById on it searches the inflated children.
     */
    public View rootView;
    /**
     * Null until injectMapViewContainer runs; the zoom and finish listeners dereference it, so
     * injection must come before any click.
     */
    public MapViewContainer mapViewContainer;
    /**
     * Null until injectAdjustmentMapViewContainer runs; the zoom listeners and calculateMarkers
     * read it.
     */
    public AdjustmentMapViewContainer adjustmentMapViewContainer;
    public AdjustmentMapViewToolsView(@NonNull Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.adjustment_top_layout,this,true);
        // A clickable view consumes the touches it receives, so taps on the toolbar's empty areas
        // do not reach the map views under it.
        setClickable(true);
        initViews();

    }

    public AppCompatButton finishButton;
    /**
     * Disabling sets the alpha to 0.5 and clears both enabled and clickable; enabling restores
     * alpha 1.0 and sets both again.
     */
    public void setButtonDisable(boolean disabled){

        if(disabled){
            finishButton.setAlpha(0.5f);
            finishButton.setEnabled(false);
            finishButton.setClickable(false);
        }else{
            finishButton.setAlpha(1.0f);
            finishButton.setEnabled(true);
            finishButton.setClickable(true);
        }

    }
    public void initViews(){
        finishButton = rootView.findViewById(R.id.finishBtn);
        // The finish button starts disabled until setButtonDisable(false) is called.
        setButtonDisable(true);

        rootView.findViewById(R.id.zoomOut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IMapImageView mapView = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().getMapView();
                float mapScale = mapView.getDrawableScale();
                // The target scale rises by a third of the map's maximum. For example, scale 1.0
                // with a maximum of 3.0 gives 2.0, and zooming is centered on the map's own center
                // point.
                float result = mapScale + mapView.getScaleMax() / 3;
                Log.d("netlog-","zoomOut:"+mapScale+",result:"+result);
                mapView.zoomOut(mapView.getCenter().x,mapView.getCenter().y,result);
                AdjustmentMapView adjustmentMapView = adjustmentMapViewContainer.getMapView();
                // The adjustment map zooms around its view's middle, using its own SCALE_MAX, so
                // both maps move by a third of their own maximum in one tap.
                adjustmentMapView.zoomOut(adjustmentMapView.getWidth() / 2f,adjustmentMapView.getHeight() / 2f,adjustmentMapView.getDrawableScale() + adjustmentMapView.SCALE_MAX / 3);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        rootView.findViewById(R.id.zoomIn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IMapImageView mapView = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().getMapView();
                float mapScale = mapView.getDrawableScale();

                // The target scale falls by a third of the maximum: scale 2.0 with a maximum of
                // 3.0 gives 1.0.
                float result = mapScale - mapView.getScaleMax() / 3;
                Log.d("netlog-","zoomIn:"+mapScale+",result:"+result);
                mapView.zoomIn(mapView.getCenter().x,mapView.getCenter().y,result);

                AdjustmentMapView adjustmentMapView = adjustmentMapViewContainer.getMapView();
                adjustmentMapView.zoomIn(adjustmentMapView.getWidth() / 2f,adjustmentMapView.getHeight() / 2f,adjustmentMapView.getDrawableScale() - adjustmentMapView.SCALE_MAX / 3);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marker positions are computed at the moment of the tap, from where the marker
                // views sit on screen.
                List<Marker> markerList = calculateMarkers();
                MapViewHelp.sendEventMessageToRN(mapViewContainer,new OnMapViewPointAdjustmentEndEvent(mapViewContainer.getEventId(),markerList));
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


    }
    /**
     * Builds the result only from markers whose CreateByType is 0; other markers are skipped and
     * never appear in the list.
     */
    public List<Marker> calculateMarkers() {
        List<Marker> markerList = new ArrayList<Marker>();
        DispatchTouchMapViewContainer dispatchTouchMapViewContainer = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer();

        List<IMarkerView> iMarkerViewList = MapViewHelp.getAllMarkerViews(adjustmentMapViewContainer);
        for(int i=0;i<iMarkerViewList.size();i++){
            IMarkerView iMarkerView = iMarkerViewList.get(i);
            Marker marker = iMarkerView.getMarker();
            if(marker.CreateByType == 0) {
                int[] mapViewOnScreen = ViewHelp.getViewLocationOnScreen(dispatchTouchMapViewContainer.getMapView().getView());

                int[] markerViewOnScreen = ViewHelp.getViewLocationOnScreen(iMarkerView.getView());

                // diff is half the marker width from the main map's markerConfig, used to move
                // from a view's top-left corner to its center on both axes.
                float diff = dispatchTouchMapViewContainer.markerConfig.width * 1.0f / 2;

                float centerX = markerViewOnScreen[0] + diff;
                // Only Y is measured from the main map's top edge. For example, a marker view at
                // screen (100, 400), a map top at 150 and a width of 40 give diff 20 and the point
                // (120, 270).
                float centerY = (markerViewOnScreen[1] - mapViewOnScreen[1]) + diff;

                // MapViewHelp converts the point into the main map's own coordinate space, using
                // that map view.
                PointF newPointF = MapViewHelp.transfromScreenPointToMapViewPointF(new PointF(centerX, centerY), dispatchTouchMapViewContainer.getMapView());

                // The marker objects returned by the views are changed in place, so newX and newY
                // stay set on them after the event is sent.
                marker.newX = newPointF.x;
                marker.newY = newPointF.y;
                markerList.add(marker);

            }
        }

        return markerList;
    }

    public void injectAdjustmentMapViewContainer(AdjustmentMapViewContainer adjustmentMapViewContainer){
        this.adjustmentMapViewContainer = adjustmentMapViewContainer;
    }
    public void injectMapViewContainer(MapViewContainer mapViewContainer){
        this.mapViewContainer = mapViewContainer;
    }



}

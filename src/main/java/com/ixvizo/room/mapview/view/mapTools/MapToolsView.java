/*
 * Overlay of map controls inflated from map_view_tools_layout: zoom buttons, a collapsible small
 * map, a locate button, point adjustment, batch add and a light/dark switch. Click handlers reach
 * the map through mapViewContainer, either down to its map view and ShadeView or by sending events
 * through MapViewHelp.sendEventMessageToRN, tagged with the container's event id. Listeners are
 * attached in the constructor, but mapViewContainer is set only by injectMapViewContainer. That
 * method must be called before any control is clicked, and it also hands the container to the
 * small map and sets the mode label.
 */
package com.ixvizo.room.mapview.view.mapTools;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.ixvizo.room.mapview.R;
import com.ixvizo.room.mapview.event.MapViewLocationEvent;
import com.ixvizo.room.mapview.event.OnMapViewPointAdjustmentStartEvent;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.mapView.ShadeView;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

public class MapToolsView extends RelativeLayout {


    public ImageView lightIcon;

    public TextView lightText;

    public MapViewContainer mapViewContainer;

    public View rootView;

    private SmallMapViewImage smallMapViewImage;

    /**
     * opendSamllMapView and closedSmallMapView are alternatives: the two handlers that touch them
     * always show one and hide the other.
     */
    private LinearLayoutCompat batchAddMarkersContainer,opendSamllMapView,closedSmallMapView,pointAdjustmentContainer,lightModeContainer;

    /**
     * These three setters hide with GONE, so a hidden control also gives up its space in the
     * layout.
     */
    public void setEnableBatchAddMarke(boolean isShow){
        batchAddMarkersContainer.setVisibility(isShow ? RelativeLayout.VISIBLE: RelativeLayout.GONE);
    }

    public void setEnableSwitchLightMode(boolean isShow){
        lightModeContainer.setVisibility(isShow ? RelativeLayout.VISIBLE: RelativeLayout.GONE);
    }

    public void setEnablePointAdjustment(boolean isShow){
        pointAdjustmentContainer.setVisibility(isShow ? RelativeLayout.VISIBLE: RelativeLayout.GONE);
    }

    public MapToolsView(Context context) {
        super(context);

        // When attaching to a root, inflate returns that root, so rootView is this view itself and
        // every lookup below searches its inflated children.
        rootView = LayoutInflater.from(context)
                .inflate(R.layout.map_view_tools_layout, this, true);

        smallMapViewImage = rootView.findViewById(R.id.smallMapViewImage);
        batchAddMarkersContainer = rootView.findViewById(R.id.addMarkers);

        opendSamllMapView = rootView.findViewById(R.id.opendSamllMapView);
        closedSmallMapView = rootView.findViewById(R.id.closedSmallMapView);

        pointAdjustmentContainer = rootView.findViewById(R.id.pointAdjustment);
        lightModeContainer = rootView.findViewById(R.id.lightMode);

        lightText = rootView.findViewById(R.id.lightText);
        lightIcon = rootView.findViewById(R.id.lightIcon);



        // Runs before mapViewContainer is set, which works because the handlers read it only when
        // clicked.
        initViews();

    }

    public void initViews(){
        // The collapsed view opens the small map, and closeSmallMapViewButton below reverses it.
        closedSmallMapView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                opendSamllMapView.setVisibility(View.VISIBLE);
                closedSmallMapView.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        rootView.findViewById(R.id.closeSmallMapViewButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                opendSamllMapView.setVisibility(View.GONE);
                closedSmallMapView.setVisibility(View.VISIBLE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        rootView.findViewById(R.id.zoomOut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IMapImageView mapView = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().getMapView();
                float currentScale = mapView.getDrawableScale();
                // The zoomOut button raises the scale by a third of getScaleMax(). For example, a
                // current scale of 1.0 with a max of 3.0 gives 2.0, about the current centre.
                float newScale = currentScale + mapView.getScaleMax() / 3;
                Log.d("netlog-","zoomOut:"+currentScale+",result:"+newScale);
                mapView.zoomOut(mapView.getCenter().x,mapView.getCenter().y,newScale);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        rootView.findViewById(R.id.zoomIn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IMapImageView mapView = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().getMapView();
                float currentScale = mapView.getDrawableScale();
                // Lowers the scale by a third of getScaleMax(), mirroring the zoomOut handler: a
                // scale of 2.0 with a max of 3.0 gives 1.0, about the current centre.
                float newScale = currentScale - mapView.getScaleMax() / 3;
                Log.d("netlog-","zoomIn:"+currentScale+",result:"+newScale);
                mapView.zoomIn(mapView.getCenter().x,mapView.getCenter().y,newScale);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        rootView.findViewById(R.id.startLocation).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends an event, and nothing on this side moves the map.
                MapViewHelp.sendEventMessageToRN(mapViewContainer,new MapViewLocationEvent(mapViewContainer.getEventId()));
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        batchAddMarkersContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tap is tracked; no other action is taken here.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        pointAdjustmentContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MapViewHelp.sendEventMessageToRN(mapViewContainer, new OnMapViewPointAdjustmentStartEvent(mapViewContainer.getEventId()));
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        lightModeContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                ShadeView shadeView = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().shadeView;


                // Label and icon are chosen from the mode before it flips, so they name the mode
                // in effect after the click. Clicking while light shows the dark label and icon,
                // then switches the shade to dark.
                lightText.setText(shadeView.isLight ? R.string.dark: R.string.light);
                lightIcon.setImageResource(shadeView.isLight ? R.mipmap.switch_dark_mode : R.mipmap.switch_light_mode);
                shadeView.setShadeMode(!shadeView.isLight);

                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


    }

    public void injectMapViewContainer(MapViewContainer mapViewContainer) {
        this.mapViewContainer = mapViewContainer;
        smallMapViewImage.injectMapViewContainer(mapViewContainer);


        ShadeView shadeView = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().shadeView;

        // Shows the current mode, the light label and icon when isLight and the dark ones
        // otherwise, which matches what the click handler leaves after each toggle.
        lightText.setText(shadeView.isLight ? R.string.light: R.string.dark);
        lightIcon.setImageResource(!shadeView.isLight ? R.mipmap.switch_dark_mode : R.mipmap.switch_light_mode);

    }

    public SmallMapViewImage getsmallMapViewImage() {
        return this.smallMapViewImage;
    }
}

/*
 * A confirmation overlay for one stored tap point. injectMapViewContainer must be called before
 * yes is pressed, because the container supplies both the marker to move and the map. Yes converts
 * the stored tap to map pixels, writes the result to the container's currentMoveMarker, clears
 * that selection and places the views again. Yes, no, or a tap outside the card all detach the
 * overlay.
 */
package com.ixvizo.room.mapview.view.moveMarker;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvizo.room.mapview.R;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.mapView.DispatchTouchMapViewContainer;

// Asks whether to move the selected marker (move mode) to the tapped point; yes moves it.
public class MoveMarkerView extends FrameLayout {
    private final PointF point;
    private MapViewContainer mapViewContainer;

    // point: the tap in map view coordinates
    public MoveMarkerView(Context context, PointF point) {
        super(context);
        this.point = point;
        View card = LayoutInflater.from(context).inflate(R.layout.movemarker_popup_window_layout, this, false);
        // The card consumes its own clicks, so taps on it do not fall through to the overlay's
        // cancel listener.
        card.setClickable(true);
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        OnClickListener cancel = new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        };
        card.findViewById(R.id.no).setOnClickListener(cancel);
        setOnClickListener(cancel);
        card.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMarker();
            }
        });
    }

    public void injectMapViewContainer(MapViewContainer mapViewContainer) {
        this.mapViewContainer = mapViewContainer;
    }

    private void moveMarker() {
        DispatchTouchMapViewContainer container = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer();
        PointF mapPoint = MapViewHelp.transfromScreenPointToMapViewPointF(point, container.getMapView());
        // Only x and y change, while oldX/oldY keep the design position; no view is rebuilt,
        // because the same marker object moves.
        container.currentMoveMarker.x = mapPoint.x;
        container.currentMoveMarker.y = mapPoint.y;
        container.currentMoveMarker = null;
        container.refreshMarkerViews();
        remove();
    }

    public void remove() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}

/*
 * An overlay that lists rooms in a three-column grid and, when one is picked, creates a virtual
 * marker of that room at the stored tap. injectMapViewContainer must be called before a room is
 * picked, because the container supplies both the room list and the map layer that receives the
 * marker. Cancelling, tapping outside the card, or picking a room all detach the overlay from its
 * parent.
 */
package com.ixvizo.room.mapview.view.addMarker;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvizo.room.mapview.R;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.model.Room;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.mapView.DispatchTouchMapViewContainer;

import java.util.ArrayList;
import java.util.UUID;

// Room chooser over the map for a tapped point: picking a room adds a marker of that room there.
public class AddMarkerView extends FrameLayout {
    private final PointF point;
    private final RoomAdapter roomAdapter = new RoomAdapter(new ArrayList<Room>());
    private MapViewContainer mapViewContainer;

    // point: the tap in map view coordinates
    public AddMarkerView(Context context, PointF point) {
        super(context);
        this.point = point;
        View card = LayoutInflater.from(context).inflate(R.layout.room_popup_window_layout, this, false);
        // The card consumes its own clicks, so taps on it do not reach the overlay's cancel
        // listener.
        card.setClickable(true);
        // The card keeps its width from the layout file but lets its height follow the content,
        // and it is centred in the overlay.
        addView(card, new LayoutParams(card.getLayoutParams().width, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        RecyclerView recyclerView = card.findViewById(R.id.recyclelist);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(roomAdapter);
        roomAdapter.onItemRoomClickListener = new RoomAdapter.OnItemRoomClickListener() {
            @Override
            public void onItemRoomClick(Room room) {
                addMarker(room);
            }
        };
        OnClickListener cancel = new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        };
        card.findViewById(R.id.no).setOnClickListener(cancel);
        // a tap beside the chooser cancels it; the map gets no touch meanwhile
        setOnClickListener(cancel);
    }

    public void injectMapViewContainer(MapViewContainer mapViewContainer) {
        this.mapViewContainer = mapViewContainer;
        // Rooms are read when the container is injected, so the grid stays empty until then.
        roomAdapter.roomList = mapViewContainer.getRooms();
        roomAdapter.notifyDataSetChanged();
    }

    private void addMarker(Room room) {
        DispatchTouchMapViewContainer container = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer();
        // The stored tap is converted to map pixels here, at the moment a room is picked.
        PointF mapPoint = MapViewHelp.transfromScreenPointToMapViewPointF(point, container.getMapView());
        Marker marker = new Marker();
        marker.id = UUID.randomUUID().toString();
        // The new marker starts with its design position equal to its current one, belongs to the
        // picked room, and is marked virtual (type 1).
        marker.x = marker.oldX = mapPoint.x;
        marker.y = marker.oldY = mapPoint.y;
        marker.GpNo = room.id;
        marker.CreateByType = 1;
        // Appending to markers shows nothing by itself; onAfterUpdateTransaction creates the
        // missing marker view.
        container.markers.add(marker);
        container.onAfterUpdateTransaction();
        remove();
    }

    public void remove() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}

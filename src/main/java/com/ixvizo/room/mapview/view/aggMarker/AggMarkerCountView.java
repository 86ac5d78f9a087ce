/*
 * A round text badge that shows an aggregate marker's count in centred white 12sp text, at least
 * 60 by 60 px.
 */
package com.ixvizo.room.mapview.view.aggMarker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixvizo.room.mapview.R;
import com.ixvizo.room.mapview.model.AggMarker;

// The light count of a room, on a round badge.
public class AggMarkerCountView extends AppCompatTextView {

    public AggMarkerCountView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(12);
        setMinWidth(60);
        setMinHeight(60);
        setBackgroundResource(R.drawable.agg_marker_view_bg);
    }

    public void setAggMarker(AggMarker aggMarker) {
        // Only the count is shown; the title and position are not used here.
        setText(String.valueOf(aggMarker.count));
    }
}

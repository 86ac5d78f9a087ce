/*
 * Shows a list of Room objects in a RecyclerView as small rounded white buttons, each labelled
 * with its room's name. onCreateViewHolder builds each button in code without a layout file,
 * onBindViewHolder sets its text and click handler, and a click passes that room to
 * onItemRoomClickListener when one is set.
 */
package com.ixvizo.room.mapview.view.addMarker;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvizo.room.mapview.model.Room;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.List;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomViewHolder> {

    /**
     * Holds the same reference the constructor receives, so later edits to the caller's list
     * appear here once RecyclerView is told of them.
     */
    public List<Room> roomList;


    public interface OnItemRoomClickListener{
        public void onItemRoomClick(Room room);
    }

    /**
     * Read when a button is clicked, not when it is bound, so it can be set after the list is
     * shown; null means clicks are only logged and tracked.
     */
    public OnItemRoomClickListener onItemRoomClickListener;

    public RoomAdapter(List<Room> roomList){
        this.roomList = roomList;

    }

    @NonNull
    @Override
    public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AppCompatButton button = new AppCompatButton(parent.getContext());
        button.setPadding(10,0,10,0);
        button.setMaxLines(1);
        button.setTextColor(Color.parseColor("#333333"));
        button.setTextSize(10);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(20f);

        button.setBackgroundDrawable(gradientDrawable);
        //设置item的宽高
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,RecyclerView.LayoutParams.WRAP_CONTENT);
        // A fixed size in pixels replaces the WRAP_CONTENT above, and long names are cut with an
        // ellipsis at the end instead of widening the button.
        layoutParams.width = 160;
        layoutParams.height = 100;
        button.setLayoutParams(layoutParams);
        return new RoomViewHolder(button);
    }

    @Override
    public void onBindViewHolder(@NonNull RoomViewHolder holder, int position) {
                Room room = roomList.get(position);
                AppCompatButton view = (AppCompatButton) holder.itemView;
                view.setText(room.name);
                // Each bind sets a new listener, so a recycled button reports the room at its
                // current position.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("netlog-onClick", room.toString());
                        if (onItemRoomClickListener != null){
                            onItemRoomClickListener.onItemRoomClick(room);
                        }
                        // Runs after the callback on every click, whether or not a listener is
                        // set.
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
    }

    @Override
    public int getItemCount() {
        Log.d("netlog", "getItemCount:"+roomList.size());
        return roomList.size();
    }

    public static class RoomViewHolder extends RecyclerView.ViewHolder{

        public RoomViewHolder(View itemView) {
            super(itemView);
        }
    }

}

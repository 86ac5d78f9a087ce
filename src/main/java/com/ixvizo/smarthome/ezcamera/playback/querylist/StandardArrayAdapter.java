/*
 * Builds each row of the playback list from one layout with two text cells. Each cell shows one
 * recording's start time as hours, minutes and seconds cut from fixed positions of its start-time
 * string. A row without a second recording leaves that cell invisible. Overriding
 * notifyDataSetChanged also reports the new item count to an optional listener after the list
 * itself has been told to refresh.
 */
package com.ixvizo.smarthome.ezcamera.playback.querylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.ezcamera.playback.bean.CloudPartInfoFileEx;
import com.videogo.openapi.bean.resp.CloudPartInfoFile;

import java.util.List;

/**
 * Rows of the playback list, two recordings (start time) to a row.
 */
public class StandardArrayAdapter extends ArrayAdapter<CloudPartInfoFileEx> {
    private final ArrayAdapterChangeListener changeListener;

    public StandardArrayAdapter(Context context, List<CloudPartInfoFileEx> rows, ArrayAdapterChangeListener changeListener) {
        super(context, R.layout.layout_ez_record_item, rows);
        this.changeListener = changeListener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView is safe to reuse because bind resets the visibility of both cells
        // on every call, so a cell left over from an earlier row never shows old text.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.layout_ez_record_item, parent, false);
        CloudPartInfoFileEx row = getItem(position);
        bind(view.findViewById(R.id.ez_record_one), row.getDataOne());
        bind(view.findViewById(R.id.ez_record_two), row.getDataTwo());
        return view;
    }

    private static void bind(TextView cell, CloudPartInfoFile file) {
        // INVISIBLE rather than GONE keeps the empty cell's space, so a lone recording stays in
        // the first column and the cells of different rows stay lined up.
        cell.setVisibility(file == null ? View.INVISIBLE : View.VISIBLE);
        if (file != null) {
            String startTime = file.getStartTime();
            // Characters 8 to 13 are read as two-digit hour, minute and second, so a 14-character
            // string ending in "094112" shows "09:41:12". A string shorter than 14 characters
            // throws StringIndexOutOfBoundsException here.
            cell.setText(startTime.substring(8, 10) + ":" + startTime.substring(10, 12) + ":" + startTime.substring(12, 14));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (changeListener != null) {
            // getCount is read after super has run, so the listener gets the size the list is now
            // showing, and zero when it is empty.
            changeListener.onArrayAdapterChange(getCount());
        }
    }

    /**
     * Implemented by the owner of the adapter, which may pass null when it does not need the
     * count.
     */
    public interface ArrayAdapterChangeListener {
        void onArrayAdapterChange(int count);
    }
}

/*
 * Turns the two-clip rows of a StandardArrayAdapter into a list that also shows hour headings.
 * index() builds a position table with one entry per row, preceded by a heading entry when that
 * row carries an hour. It runs at construction and again whenever the wrapped adapter reports a
 * change. getView then draws either a heading or the wrapped row view, and it sends taps on either
 * clip of a row to the click listener.
 */
package com.ixvizo.smarthome.ezcamera.playback.querylist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.ezcamera.playback.bean.CloudPartInfoFileEx;
import com.videogo.openapi.bean.resp.CloudPartInfoFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts an hour heading before each row that starts an hour, and reports taps on a recording.
 */
public class SectionListAdapter extends BaseAdapter {
    private final StandardArrayAdapter rows;
    private final OnHikItemClickListener clickListener;
    /** Per list position: the row index, or -1 - row index for the heading before that row. */
    private final List<Integer> positions = new ArrayList<>();

    public SectionListAdapter(StandardArrayAdapter rows, OnHikItemClickListener clickListener) {
        this.rows = rows;
        this.clickListener = clickListener;
        // Keeps positions in step with the wrapped rows. Without this, a changed row count would
        // leave stale heading offsets.
        rows.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                index();
                notifyDataSetChanged();
            }
        });
        index();
    }

    private void index() {
        positions.clear();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).getHeadHour() != null) {
                positions.add(-1 - i);
            }
            positions.add(i);
        }
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public Object getItem(int position) {
        int row = positions.get(position);
        // A heading position returns its hour string, and a row position returns the row object.
        return row < 0 ? rows.getItem(-1 - row).getHeadHour() : rows.getItem(row);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headings are type 0 and rows type 1, so ListView hands a recycled view back only to
        // entries of the same kind.
        return positions.get(position) < 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int row = positions.get(position);
        if (row < 0) {
            // A recycled heading view is reused as is; only its hour text is set again.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ez_record_header, parent, false);
            ((TextView) view.findViewById(R.id.ez_record_hour)).setText(rows.getItem(-1 - row).getHeadHour());
            return view;
        }
        // Row views come from the wrapped adapter. The click listeners are set again on every call
        // because views are recycled across rows.
        View view = rows.getView(row, convertView, parent);
        CloudPartInfoFileEx item = rows.getItem(row);
        // The position passed on is the list position, headings included, not the row index.
        view.findViewById(R.id.ez_record_one).setOnClickListener(v -> click(item.getDataOne(), position));
        view.findViewById(R.id.ez_record_two).setOnClickListener(v -> click(item.getDataTwo(), position));
        return view;
    }

    private void click(CloudPartInfoFile file, int position) {
        // A row with only one clip has a null second clip, so a tap on its empty half does
        // nothing.
        if (file != null && clickListener != null) {
            clickListener.onHikItemClickListener(file, position);
        }
    }

    public interface OnHikItemClickListener {
        void onHikItemClickListener(CloudPartInfoFile file, int position);
    }
}

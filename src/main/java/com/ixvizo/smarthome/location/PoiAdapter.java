/*
 * List adapter that shows a name and an address row for each place. The whole list is replaced
 * through setPoiInfos, and a null list shows zero rows.
 */
package com.ixvizo.smarthome.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.ixvizo.smarthome.R;

import java.util.List;

public class PoiAdapter extends BaseAdapter {

    private List<PoiInfo> poiInfos;
    private Context mContext;

    public PoiAdapter(Context context){
        this.mContext = context;
    }

    /**
     * Keeps the caller's list reference, not a copy, and redraws the view.
     */
    public void setPoiInfos(List<PoiInfo> poiInfos) {
        this.poiInfos = poiInfos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return poiInfos == null ?  0 : poiInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return poiInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflates a row only when no recycled view is given and caches its two labels in a
        // ViewHolder tag, so scrolling skips findViewById.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_item_poi,null);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tv_poi_name);
            holder.tvAddress = convertView.findViewById(R.id.tv_poi_address);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(poiInfos.get(position).getName());
        holder.tvAddress.setText(poiInfos.get(position).getAddress());
        return convertView;
    }

    static class ViewHolder {
        TextView tvAddress;
        TextView tvName;
    }

    /**
     * Returns the same list the rows were built from, so a clicked position maps straight to its
     * place.
     */
    public List<PoiInfo> getPoiInfos() {
        return poiInfos;
    }
}

/*
 * Feeds an AdapterView with ride records, one route_item row per BikeChildInfo. getView reuses
 * recycled rows through a ViewHolder stored in each row's tag. updateList swaps in a new list and
 * triggers a redraw.
 */
package com.solneren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.BikeChildInfo;
import com.solneren.app.maputil.AMapUtil;
import com.solneren.app.util.ArithUtils;

import java.util.List;

public class RouteAdapter extends BaseAdapter {

    private Context context;
    private List<BikeChildInfo> lists;

    /**
     * lists must not be null, since getCount and getView use it directly.
     */
    public RouteAdapter(Context context, List<BikeChildInfo> lists) {
        this.context = context;
        this.lists = lists;
    }

    /**
     * Replaces the reference without copying, so later edits to newLists show on the next redraw.
     * notifyDataSetChanged makes the view query getCount and getView again.
     */
    public void updateList(List<BikeChildInfo> newLists){
        lists = newLists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and findViewById run only for new rows. Recycled rows reuse the holder kept in
        // their tag.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.route_item, null);
            viewHolder.tvStartTime = convertView.findViewById(R.id.tv_startTime);
            viewHolder.tvBikeNumber = convertView.findViewById(R.id.tv_bikeNumber);
            viewHolder.tvBikeTime = convertView.findViewById(R.id.tv_bikeTime);
            viewHolder.tvBikeMoney = convertView.findViewById(R.id.tv_bikeMoney);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BikeChildInfo info = lists.get(position);
        viewHolder.tvStartTime.setText(info.create_time);
        viewHolder.tvBikeNumber.setText("自行车编号："+info.lock_no);
        viewHolder.tvBikeTime.setText("骑行时间："+ AMapUtil.getMyFriendlyTime(info.total_time)+"分钟");
        viewHolder.tvBikeMoney.setText("行程消费："+ ArithUtils.round2(info.money));
        return convertView;
    }

    class ViewHolder{
        TextView tvStartTime,tvBikeNumber,tvBikeTime,tvBikeMoney;
    }
}

/*
 * Binds a list of MessageInfo to a ListView, one item_message row per message showing its title
 * and content. Rows are recycled: when a view is first inflated, its two TextViews are cached in a
 * ViewHolder set as the view's tag, and later uses read them back instead of searching again.
 */
package com.solneren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.MessageInfo;

import java.util.List;

/**
 * ListView adapter for system messages; each row shows a title and its content.
 */
public class MessageAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference and must not be null, since getCount reads its size directly.
     */
    private List<MessageInfo> lists;

    public MessageAdapter(Context context, List<MessageInfo> lists) {
        this.context = context;
        this.lists = lists;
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
        // The id is just the row position, so ids change when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with no parent, so the row is not attached here; the ListView adds it
            // itself.
            convertView = View.inflate(context, R.layout.item_message, null);
            viewHolder.tvTitle = convertView.findViewById(R.id.tv_msgTitle);
            viewHolder.tvContent = convertView.findViewById(R.id.tv_msgContent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MessageInfo info = lists.get(position);
        viewHolder.tvTitle.setText(info.getTitle());
        viewHolder.tvContent.setText(info.getContent());
        return convertView;
    }

    class ViewHolder {
        TextView tvTitle, tvContent;
    }
}

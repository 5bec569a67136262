/*
 * Shows a list of TalkBean posts in a ListView, with each row giving the nickname, the talk text,
 * the time string and an icon loaded through ImgLoaderMgr. getView inflates item_friends_list once
 * per row view and caches its four children in a ViewHolder stored as the view's tag. When the
 * list hands back a recycled view, getView takes the holder from the tag and only rebinds the
 * data. setData only replaces the list reference; it does not call notifyDataSetChanged.
 */
package com.lannovia.tuoba.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.utils.ImgLoaderMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Tuoba Adapter for looking for friends list
 */
public class FriendsListAdapter extends BaseAdapter {

    private Activity context;
    /**
     * This field is public and setData replaces it. getCount, getItem and getView all read it, so
     * it must not be null while the adapter is attached.
     */
    public List<TalkBean> lsTalkBean;

    public FriendsListAdapter(Activity cn, ArrayList<TalkBean> dataList) {
        lsTalkBean = dataList;
        context = cn;
    }

    @Override
    public int getCount() {
        return lsTalkBean.size();
    }


    public void setData(ArrayList<TalkBean> dataList) {
        this.lsTalkBean = dataList;
    }

    @Override
    public Object getItem(int position) {
        return lsTalkBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView==null) {
            // Inflating with a null parent drops the root layout parameters declared in
            // item_friends_list.
            convertView=LayoutInflater.from(context).inflate(R.layout.item_friends_list, null);
            viewHolder = new ViewHolder();
            viewHolder.talkContent=(TextView) convertView.findViewById(R.id.tv_item_of_friends_list_content);
            viewHolder.nickName=(TextView) convertView.findViewById(R.id.tv_item_of_friends_list_nickname);
            viewHolder.imgIcon=(ImageView) convertView.findViewById(R.id.img_item_of_friends_list_icon);
            viewHolder.talkTime=(TextView) convertView.findViewById(R.id.tv_item_of_friends_list_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TalkBean bean = lsTalkBean.get(position);
        viewHolder.nickName.setText(bean.getNickName());
        viewHolder.talkContent.setText(bean.getTalk_content());
        viewHolder.talkTime.setText(bean.getTime_string());
        ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgIcon, bean.getIcon_url(), 0, 0, 4, null, true);
        return convertView;
    }

    private class ViewHolder {

        private TextView nickName; //昵称


        private ImageView imgIcon;
        private TextView talkContent;
        private TextView talkTime;
    }
}

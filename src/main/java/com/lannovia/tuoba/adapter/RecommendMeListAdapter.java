/*
 * Binds TalkBean items to read-only rows that show the author's round icon, the nickname and the
 * talk content in the adomnish text view; the rows have no click handling.
 */
package com.lannovia.tuoba.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RecommendMeListAdapter extends BaseAdapter {
    /**
     * setData only swaps this reference, and the list redraws only after notifyDataSetChanged is
     * called.
     */
    public List<TalkBean> lsTalkBean = null;
    private Activity context;
    private PullToRefreshListView mListView;

    public RecommendMeListAdapter(Activity context, ArrayList<TalkBean> lsTalkData, PullToRefreshListView mListView) {
        this.lsTalkBean = lsTalkData;
        this.context = context;
        this.mListView = mListView;
    }

    @Override
    public int getCount() {
        return lsTalkBean.size();
    }

    public void setData(ArrayList<TalkBean> lsData) {
        lsTalkBean = lsData;
    }

    @Override
    public Object getItem(int position) {
        return lsTalkBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable after the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // New rows inflate the layout with no parent and cache their three views in a ViewHolder
        // tag. Recycled rows reuse the holder, so each bind has to reset every view, which setData
        // does for all three.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_recommend_buddy, null);
            viewHolder = new ViewHolder();

            viewHolder.adomnish = (TextView) convertView.findViewById(R.id.tv_item_of_adomnish);
            viewHolder.nickName = (TextView) convertView.findViewById(R.id.tv_item_of_talk_nickname);
            viewHolder.imgIcon = (CircleImageView) convertView.findViewById(R.id.img_item_of_talk_icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        setData(viewHolder, position);

        return convertView;
    }

    private void setData(ViewHolder viewHolder, int pos) {

        // The talk content fills the adomnish view, and the icon is loaded into the
        // CircleImageView through ImgLoaderMgr.
        TalkBean talkBean = lsTalkBean.get(pos);
        viewHolder.nickName.setText(talkBean.getNickName());
        viewHolder.adomnish.setText(talkBean.getTalk_content());
        ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgIcon, talkBean.getIcon_url(), 0, 0, 3, null, true);
    }

    private class ViewHolder {
        private TextView adomnish;
        private TextView nickName;
        private CircleImageView imgIcon;
    }
}

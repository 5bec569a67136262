/*
 * Binds TalkBean posts to rows that show a formatted date, the text and an optional picture loaded
 * with Glide. Tapping the picture opens ViewImageActivity with that post's url under the "picUrl"
 * extra. The adapter has no method to replace its list, so it shows the list it was built with.
 */
package com.lannovia.tuoba.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.activity.ViewImageActivity;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.utils.DateUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ShareTalkiListAdapter extends BaseAdapter {
    public List<TalkBean> lsTalkBean = null;
    private Activity context;

    public ShareTalkiListAdapter(Activity context, ArrayList<TalkBean> lsTalkData) {
        this.lsTalkBean = lsTalkData;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count follows the list passed to the constructor, so changes made to that same list
        // show up after notifyDataSetChanged.
        return lsTalkBean.size();
    }

    @Override
    public Object getItem(int position) {
        return lsTalkBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // New rows inflate item_share_talk with no parent and keep their views in a ViewHolder
        // tag, and recycled rows read the holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_share_talk, null);
            viewHolder = new ViewHolder();
            viewHolder.date = (TextView) convertView.findViewById(R.id.tv_item_of_share_talk_date);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_item_of_share_talk_content);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.img_item_of_share_talk_pic);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The bean is captured as final so that the click listener made below opens this row's
        // picture.
        final TalkBean bean = lsTalkBean.get(position);

        setData(viewHolder, bean);

        // A fresh listener is set on every bind and replaces the one from the row's previous item,
        // so a recycled row never opens an old picture.
        viewHolder.imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent picIntent = new Intent(context, ViewImageActivity.class);
                picIntent.putExtra("picUrl", bean.getPic_url());
                context.startActivity(picIntent);
            }
        });
        return convertView;
    }

    private void setData(ViewHolder viewHolder, TalkBean bean) {

        // The talk time is formatted by DateUtil with the pattern yyyy-MM-dd HH:mm.
        viewHolder.date.setText(DateUtil.millTimeToDate(bean.getTalk_time(), "yyyy-MM-dd HH:mm"));
        viewHolder.content.setText(bean.getTalk_content());
        // An empty or null url hides the image, so a recycled row does not show the previous
        // picture.
        if (TextUtils.isEmpty(bean.getPic_url())) {
            viewHolder.imgIcon.setVisibility(View.GONE);
        } else {
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
            // Glide keeps the loaded images in its disk cache (DiskCacheStrategy.ALL) and shows
            // default_icon until the picture arrives.
            Glide.with(context).load(bean.getPic_url())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.default_icon).into(viewHolder.imgIcon);
        }
    }

    private class ViewHolder {
        private TextView date;
        private TextView content;
        private ImageView imgIcon;
    }
}

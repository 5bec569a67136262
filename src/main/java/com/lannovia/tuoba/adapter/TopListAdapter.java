/*
 * Binds a ranking of users to pull-to-refresh rows, showing each user's rank (position plus one),
 * nickname, highlighted praise count and avatar. getView reuses rows through a ViewHolder tag, and
 * setData fills them from the bean at that position.
 */
package com.lannovia.tuoba.adapter;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.bean.TopBean;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TopListAdapter extends BaseAdapter{
    private Activity context;
    private PullToRefreshListView mListView;
    public List<TopBean> lsTopBean;

    public TopListAdapter(Activity cn, ArrayList <TopBean> dataList, PullToRefreshListView listview) {
        lsTopBean = dataList;
        context = cn;
        mListView = listview;
    }

    @Override
    public int getCount() {
        return lsTopBean.size();
    }
    /**
     * Only swaps the list reference; the list view shows the new data only after the caller
     * notifies the adapter.
     */
    public void setData(ArrayList <TopBean> dataList){
        lsTopBean = dataList;
    }
    @Override
    public Object getItem(int position) {
        return lsTopBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_top_user, null);
            viewHolder = new ViewHolder();
            viewHolder.pos = (TextView)convertView.findViewById(R.id.tv_item_top_position);
            viewHolder.recommendTimes = (TextView)convertView.findViewById(R.id.tv_item_of_top_counts);

            viewHolder.nickName = (TextView)convertView.findViewById(R.id.tv_item_of_top_nickname);
            viewHolder.imgIcon = (CircleImageView) convertView.findViewById(R.id.img_item_of_top_icon);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        setData(viewHolder, position);
        return convertView;
    }

    private void setData(ViewHolder viewHolder , int pos)
    {
        TopBean bean = lsTopBean.get(pos);

        // Rank is the zero-based position plus one, so position 0 shows "1".
        viewHolder.pos.setText(String.valueOf(pos+1));
        // Positions 0 to 2, the top three ranks, get the highlight colour. Every other row sets
        // the third colour explicitly, so a reused row does not keep the highlight.
        if ( pos <= 2 ) {

            viewHolder.pos.setTextColor(context.getResources().getColor(R.color.textview_foucs));
        }else{

            viewHolder.pos.setTextColor(context.getResources().getColor(R.color.textview_third_color));
        }

        viewHolder.nickName.setText(bean.getNickName());

        // The count is inserted into the format string from resources.
        String show_recommendCount = String.format(context.getResources().getString(R.string.get_recommendcount_top), String.valueOf(bean.getRecommendCounts()));
        SpannableStringBuilder mRecommendCount_SpannableStringBuilder = new SpannableStringBuilder(show_recommendCount);
        // The span colours the first N characters, where N is the number of digits in the count,
        // for example 0 to 3 for a count of 123. It highlights the number only when the formatted
        // text begins with it.
        mRecommendCount_SpannableStringBuilder.setSpan
                (new ForegroundColorSpan(context.getResources().getColor(R.color.textview_foucs)),
                        0,
                        String.valueOf(bean.getRecommendCounts()).length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        viewHolder.recommendTimes.setText(mRecommendCount_SpannableStringBuilder);

        ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgIcon,
                bean.getPhoto(), 0, 0, 3, null, false);
    }

    /**
     * Holds one row's child views and is stored as the row's tag for reuse.
     */
    private class ViewHolder {

        private TextView nickName;
        private TextView recommendTimes;
        private TextView pos;
        private CircleImageView imgIcon;
    }
}

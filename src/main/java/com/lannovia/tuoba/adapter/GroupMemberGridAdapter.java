/*
 * Shows a grid of UserBean members, with each cell showing a photo loaded through ImgLoaderMgr and
 * one line of text. The constructor's from value picks that text: the nickname when it is 1,
 * getTalkCount() otherwise. As in the other list adapters, a cell view is inflated once and its
 * child views are cached in a ViewHolder tag for later reuse.
 */
package com.lannovia.tuoba.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.bean.UserBean;
import com.lannovia.tuoba.utils.ImgLoaderMgr;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberGridAdapter extends BaseAdapter {

    private Context context;
    public List<UserBean> lsUserBean;
    /**
     * This value selects the label: 1 shows the nickname, and any other value shows
     * getTalkCount().
     */
    private int mFrom;

    public GroupMemberGridAdapter(Context cn, ArrayList<UserBean> dataList, int from) {
        lsUserBean = dataList;
        context = cn;
        mFrom = from;
    }

    @Override
    public int getCount() {
        return lsUserBean.size();
    }

    @Override
    public Object getItem(int position) {
        return lsUserBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This new holder is kept only when a new cell is inflated. On reuse, the holder cached in
        // the recycled view's tag replaces it.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView==null) {
            convertView= LayoutInflater.from(context).inflate(R.layout.item_group_member, null);
            viewHolder.nickName=(TextView) convertView.findViewById(R.id.tv_item_of_member_nickname);
            viewHolder.userIcon=(CircleImageView) convertView.findViewById(R.id.img_item_of_member_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        UserBean bean = lsUserBean.get(position);
        if (mFrom == 1) {
            viewHolder.nickName.setText(bean.getNickName());
        } else {
            viewHolder.nickName.setText(bean.getTalkCount());
        }

        ImgLoaderMgr.getInstance(context).display(context,viewHolder.userIcon,bean.getPhoto(),0,0, 3,null,false);
        return convertView;
    }

    private class ViewHolder {

        private CircleImageView userIcon;
        private TextView nickName;
    }
}

/*
 * Binds a list of image paths to a RecyclerView, with each item loading its picture from assets
 * through ImgLoaderMgr.dispalyFromAssets. The list may be null; getItemCount then reports 0, and
 * onBindViewHolder skips binding. Item taps go to an optional OnItemClickListener, which is
 * attached to each item view while it is being bound.
 */
package com.lannovia.tuoba.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.utils.ImgLoaderMgr;

import java.util.ArrayList;

public class HomeBgRecylerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> mLocalBgList = null;
    private LayoutInflater mInflater;
    private Context context;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Tuoba 自定义的OnItemClickListener接口
     *
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position );
    }
	
    public HomeBgRecylerViewAdapter(Context context, ArrayList<String> list) {

        this.context = context;
        this.mLocalBgList = list;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout parameters and
        // leaves attaching the view to RecyclerView.
        View view = mInflater.inflate(R.layout.item_home_local_bg, parent, false);
        return new ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The null check matches getItemCount, which returns 0 for a null list, so a missing list
        // never reaches get().
        if (holder instanceof ViewHolderItem && mLocalBgList != null) {
            String filePath = mLocalBgList.get(position);
            ViewHolderItem holderItem = (ViewHolderItem) holder;

            showItem(holderItem, filePath, position);
        }
    }

    @Override
    public int getItemCount() {

        return mLocalBgList != null ? mLocalBgList.size() : 0;
    }

    /**
     * 展示单个View的内容
     *
     * @param holderItem
     * @param imgPath
     */
    private void showItem(final ViewHolderItem holderItem, String imgPath, final int position) {

        ImgLoaderMgr.getInstance(context).dispalyFromAssets(imgPath, holderItem.imgBg, 3, 0, 0);
        if (mOnItemClickListener != null) {
            // The listener is only installed while an item is bound. A listener registered after
            // items are bound reaches them only when they are bound again, and each click reports
            // the position captured at bind time.
            holderItem.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(holderItem.itemView, position);
                }
            });
        }
    }

    /**
     * 注册回调方法
     *
     * @param onItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener){

        this.mOnItemClickListener = onItemClickListener;
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        public ImageView imgBg;

        public ViewHolderItem(View view) {

            super(view);
            imgBg = (ImageView) view.findViewById(R.id.img_item_home_bg);
        }
    }
}

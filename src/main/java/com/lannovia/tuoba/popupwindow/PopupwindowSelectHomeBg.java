/*
 * Popup for choosing a home background. A horizontal list shows the thumbnails found under the
 * homebgthumbnail asset folder, a gallery button hands off to a listener, and cancel closes the
 * popup. Tapping a thumbnail tells ItemClickedListener at once and remembers its position. Only
 * when cancel is pressed is that last position passed to CancelOkClickedListener for upload, and
 * -1 means no thumbnail was tapped. The listener for each control must be set before that control
 * is used.
 */
package com.lannovia.tuoba.popupwindow;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.adapter.HomeBgRecylerViewAdapter;

import java.util.ArrayList;

/**
 * 选择主页背景的弹出框
 */
public class PopupwindowSelectHomeBg extends PopupWindow implements View.OnClickListener {

    private Context mActivity;
    private ItemClickedListener mListener;
    private FromGallaryClickedListener mGallaryListener;

    private CancelOkClickedListener mCancelOkClickedListener;

    /**
     * Last tapped thumbnail position, or -1 until a thumbnail is tapped. It is not reset after
     * cancel, so a later cancel sends the same position again.
     */
    private int mLocalBgPosition;

    public PopupwindowSelectHomeBg(Context ctx, View contentView, int width, int height, boolean foucsable) {
        super(contentView, width, height, foucsable);
        this.mActivity = ctx;
        initViews(contentView);

        mLocalBgPosition = -1;
    }


    private void initViews(View contentView) {

        TextView mTv_cancel = (TextView) contentView.findViewById(R.id.tv_popupwindow_home_cancel);
        TextView mTv_fromGallary = (TextView) contentView.findViewById(R.id.tv_popupwindow_home_from_gallery);

        mTv_cancel.setOnClickListener(this);
        mTv_fromGallary.setOnClickListener(this);


        RecyclerView mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView_home_bg);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.scrollToPosition(0);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        ArrayList<String> mList = getLocalThumbnailUrlList();
        final HomeBgRecylerViewAdapter mAdapter = new HomeBgRecylerViewAdapter(mActivity, mList);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new HomeBgRecylerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The listener is told before the position is stored: tapping item 2 calls
                // setHomeBg(2) right away, and a later cancel uploads position 2.
                mListener.setHomeBg(position);
                mLocalBgPosition = position;
            }
        });

    }

    public void setItemClickedListener(ItemClickedListener listener) {
        this.mListener = listener;
    }

    public void setFromGallaryListener(FromGallaryClickedListener listener) {
        this.mGallaryListener = listener;
    }

    public void setCancelOkClickedListener(CancelOkClickedListener listener) {
        this.mCancelOkClickedListener = listener;
    }

    public interface ItemClickedListener {
        void setHomeBg(int position);
    }

    public interface FromGallaryClickedListener {
        void jumpToGallary();
    }

    public interface CancelOkClickedListener {
        void uploadLoacalBgtoServer(int position);
    }

    private ArrayList<String> getLocalThumbnailUrlList() {

        // Builds asset-relative paths of the form homebgthumbnail/name, in the order
        // AssetManager.list returns them. Any exception is printed and an empty list is returned.
        ArrayList<String> list = new ArrayList<String>();

        String dirPath = "homebgthumbnail";

        try {
            AssetManager assetManager = mActivity.getAssets();
            String[] photos = assetManager.list(dirPath);
            for (int i = 0; i < photos.length; i++) {
                String photoName = photos[i];
                String filePath = dirPath + "/" + photoName;
                list.add(filePath);
            }
        } catch (Exception e) {
            System.out.println("异常信息:" + e.toString());
        }

        return list;
    }

    @Override
    public void onClick(View view) {
        // Cancel dismisses first and then reports the remembered position, while the gallery
        // button reports first and then dismisses. Any other id does nothing.
        switch (view.getId()) {
            case R.id.tv_popupwindow_home_cancel:

                dismiss();

                //把选择的本地背景图更新到云端
                if (mLocalBgPosition!=-1){
                    mCancelOkClickedListener.uploadLoacalBgtoServer(mLocalBgPosition);
                }

                break;
            case R.id.tv_popupwindow_home_from_gallery:

                mGallaryListener.jumpToGallary();
                dismiss();
                break;
        }
    }
}

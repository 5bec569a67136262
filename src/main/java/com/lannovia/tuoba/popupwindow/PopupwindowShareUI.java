/*
 * Bottom sheet for choosing a share target. It is built on the first show with a bottom slide
 * animation style and reused afterwards. Each of the four platform buttons dismisses the popup and
 * then calls PlatFormClickedListener with its index, 0 to 3, in the order listed on the interface;
 * cancel only dismisses. While the popup is shown, the host window's alpha is 0.5, and the dismiss
 * listener sets it back to 1 with no dim.
 */
package com.lannovia.tuoba.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.utils.ScreenUtils;

/**
 * 此处针对选择分享平台的popupwindow进行封装
 */
public class PopupwindowShareUI implements View.OnClickListener {

    private PopupWindow popup;

    private Activity mActivity;
    private LayoutInflater layoutInflater;

    /**
     * Must be set before any platform button is tapped, because it is called without a null check.
     */
    private PlatFormClickedListener mPlatFormClickedListener;

    public PopupwindowShareUI(Activity context) {
        this.mActivity = context;
        layoutInflater = LayoutInflater.from(mActivity);
    }

    public void show(View parent) {

        if (popup == null)
            createPopupWindow();

        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        setActivityBgDarkOrLight(1);
    }

    private void createPopupWindow() {

        View contentView = layoutInflater.inflate(R.layout.popupwindow_share_ui, null);

        contentView.findViewById(R.id.btn_2_wx).setOnClickListener(this);
        contentView.findViewById(R.id.btn_2_wx_friend).setOnClickListener(this);
        contentView.findViewById(R.id.btn_2_qq).setOnClickListener(this);
        contentView.findViewById(R.id.btn_2_wb).setOnClickListener(this);
        contentView.findViewById(R.id.tv_popupwindow_share_cancel).setOnClickListener(this);

        popup = new PopupWindow(contentView, ScreenUtils.getScreenWidth(mActivity), ViewGroup.LayoutParams.WRAP_CONTENT);

        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable());

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //popup消失屏幕变亮
                setActivityBgDarkOrLight(2);
            }
        });

        // The animation style is set before the first showAtLocation, so it already applies the
        // first time the popup appears.
        popup.setAnimationStyle(R.style.AnimBottom);
    }

    /**
     * 处理PopupWindow弹出后背景变暗，消散后变亮
     *
     * @param operateType 1：变暗     2：变亮
     */
    private void setActivityBgDarkOrLight(int operateType) {
        // Reads the current window attributes, changes alpha and writes them back. Case 2 also
        // sets dimAmount to zero, so showing and then dismissing takes alpha to 0.5 and back to 1.
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        switch (operateType) {
            case 1:
                params.alpha = 0.5f;
                break;
            case 2:
                params.alpha = 1f;
                params.dimAmount = 0.0f;
            default:
                break;
        }
        mActivity.getWindow().setAttributes(params);
    }


    public void setPlatFormClickedListener(PlatFormClickedListener listener) {
        this.mPlatFormClickedListener = listener;
    }

    public interface PlatFormClickedListener {
        //0;微信   1;微信朋友圈  2;QQ  3:微博
        void shareToPlatform(int platform);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_popupwindow_share_cancel:
                popup.dismiss();
                break;
            // Dismiss runs before the listener, so the window is already brightened again when the
            // chosen platform's share starts.
            case R.id.btn_2_wx:
                popup.dismiss();
                mPlatFormClickedListener.shareToPlatform(0);
                break;
            case R.id.btn_2_wx_friend:
                popup.dismiss();
                mPlatFormClickedListener.shareToPlatform(1);
                break;
            case R.id.btn_2_qq:
                popup.dismiss();
                mPlatFormClickedListener.shareToPlatform(2);
                break;
            case R.id.btn_2_wb:
                popup.dismiss();
                mPlatFormClickedListener.shareToPlatform(3);
                break;
        }
    }
}

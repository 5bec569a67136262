/*
 * Centered confirm dialog in which the OK button shows the operate string given at construction.
 * Tapping OK calls OkClickedListener and then dismisses; cancel only dismisses. The PopupWindow is
 * built on the first show and reused after that. Showing lowers the host window's alpha to 0.5,
 * and the dismiss listener restores it to 1 with no dim, so every way of closing brightens the
 * screen again, including a tap outside the popup.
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
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.utils.ScreenUtils;

public class PopupwindowEnsure implements View.OnClickListener {
    private PopupWindow popup;

    private Activity mActivity;
    private LayoutInflater layoutInflater;

    private OkClickedListener mOkClickedListener;
    /**
     * Label for the OK button; it is read once, when the popup is first built.
     */
    private String mOperate;

    public PopupwindowEnsure(Activity context, String operate) {
        this.mActivity = context;
        layoutInflater = LayoutInflater.from(mActivity);
        this.mOperate = operate;
    }

    public void show(View v) {

        if (popup == null)
            createPopupWindow();

        popup.showAtLocation(v, Gravity.CENTER, 0, 0);
        setActivityBgDarkOrLight(1);
    }

    private void createPopupWindow() {

        View contentView = layoutInflater.inflate(R.layout.popupwindow_ensure, null);
        contentView.findViewById(R.id.tv_popupwindow_ensure_ok).setOnClickListener(this);
        contentView.findViewById(R.id.tv_popupwindow_ensure_cancle).setOnClickListener(this);

        ((TextView)contentView.findViewById(R.id.tv_popupwindow_ensure_ok)).setText(mOperate);


        // Width is two thirds of the screen, so a 1080 px wide screen gives 720 px; height wraps
        // the content.
        popup = new PopupWindow(contentView, ScreenUtils.getScreenWidth(mActivity)* 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT);

        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so that a tap outside the
        // popup dismisses it.
        popup.setBackgroundDrawable(new ColorDrawable());

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setActivityBgDarkOrLight(2);
            }
        });
    }


    /**
     * 处理PopupWindow弹出后背景变暗，消散后变亮
     * @param operateType 1：变暗     2：变亮
     */
    private void setActivityBgDarkOrLight(int operateType) {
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

    public void setOkClickedListener(OkClickedListener listener) {
        this.mOkClickedListener = listener;
    }

    public interface OkClickedListener {
        void setOkClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_popupwindow_ensure_ok:
                // The OK listener must be set before the user can tap OK. It runs before dismiss,
                // so the screen is still dimmed while it executes.
                mOkClickedListener.setOkClick();
                popup.dismiss();
                break;
            case R.id.tv_popupwindow_ensure_cancle:
                popup.dismiss();
                break;
            default:
                popup.dismiss();
                break;
        }
    }
}

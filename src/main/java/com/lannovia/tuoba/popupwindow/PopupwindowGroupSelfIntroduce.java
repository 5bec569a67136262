/*
 * Full-width popup for a group's self-introduction, shown centered over the given view. The
 * PopupWindow and its EditText are created on the first show and reused afterwards. Every click
 * dismisses the popup.
 */
package com.lannovia.tuoba.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.utils.ScreenUtils;

/**
 * 群个性介绍的PopupWindow
 */
public class PopupwindowGroupSelfIntroduce implements View.OnClickListener {
    private PopupWindow popup;

    private Context mActivity;
    private LayoutInflater layoutInflater;

    private EditText mEditText;

    public PopupwindowGroupSelfIntroduce(Context context) {
        this.mActivity = context;
        layoutInflater = LayoutInflater.from(mActivity);
    }

    public void show(View v) {

        if (popup == null)
            createPopupWindow();

        popup.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    private void createPopupWindow() {



        View contentView = layoutInflater.inflate(R.layout.popupwindow_group_self_introduce, null);

        contentView.findViewById(R.id.tv_self_introduce).setOnClickListener(this);
        mEditText = (EditText) contentView.findViewById(R.id.ed_self_introduce);


        // The popup is as wide as the screen and wraps its content in height; unlike the share and
        // time popups, it does not dim the activity.
        popup = new PopupWindow(contentView, ScreenUtils.getScreenWidth(mActivity), ViewGroup.LayoutParams.WRAP_CONTENT);

        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable());


    }


    @Override
    public void onClick(View view) {
        // The named case falls into default, so a click on any view dismisses the popup.
        switch (view.getId()) {
            case R.id.tv_self_introduce:
            default:
                popup.dismiss();
                break;
        }
    }
}
